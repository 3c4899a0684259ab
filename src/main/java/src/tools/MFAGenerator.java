/*
 * Cuts the DNA of each genomic location listed in an input file out of a genome and writes each
 * one as a FASTA record into a single output file. The constructor parses the flags. execute then
 * reads chromosome sizes, loads the locations, and filters and clips them per chromosome. It hands
 * the resulting map to printMFA, which opens one chr<name>.fa per chromosome, or to
 * printMFAFromGenomeMFA, which streams one multi-FASTA genome. Both pass each sequence to
 * printSequences, which writes the records and counts them in _written, the value execute returns.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;
import org.biojava.bio.seq.io.SeqIOTools;
import org.biojava.bio.symbol.SymbolList;

import src.model.GenomicLocation;
import src.utils.GenomicParameters;
import src.utils.Util;

/**
 * Writes the DNA sequence of each genomic location of a file into one multi-FASTA file, taken from a
 * folder of chr<name>.fa files or from one multi-FASTA genome.
 */
public class MFAGenerator {

	private static final String _USAGE = "Usage: ... MFAGenerator.jar -i <inputFileName>  [-chrFile <ChromSizeFileName>  -spec <species hg19,hg18...> [-genomeDir genomeDirName -genomeMFA genomeMFAFileName] -o outputFileName -chr <chr> -id ] [-B (then input assumed to be a BED file) -S <N> (than Nth column in the input file is assumed to be a strand +/- or (1)/(-1)";
	/**
	 * Static but assigned in the constructor, so the paths built in printMFA depend on an instance
	 * having been constructed first.
	 */
	private static String _SEP;

	private String _inputFileName;
	private String _outputFileName;
	private String _genomeDirName;
	private String _genomeMFAFileName;
	private String _species;
	private String _chrLengthFileName;
	private String _chr;
	/**
	 * Set to 1 by -id, which makes printSequences use the first misc element of each location as
	 * its record header.
	 */
	private int _id;

	private char _format;
	private boolean _bedFile;
	/**
	 * The -S column number; 0, the default, turns strand handling off.
	 */
	private int _strand;

	private int _written;

	public MFAGenerator(String args[]) {
		_SEP = File.separator;
		// Each value flag reads the next argument.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-i")) _inputFileName = args[i + 1];
			else if (args[i].equals("-o")) _outputFileName = args[i + 1];
			else if (args[i].equals("-chrFile")) _chrLengthFileName = args[i + 1];
			else if (args[i].equals("-spec")) _species = args[i + 1];
			else if (args[i].equals("-genomeDir")) _genomeDirName = args[i + 1];
			else if (args[i].equals("-genomeMFA")) _genomeMFAFileName = args[i + 1];
			else if (args[i].equals("-chr")) _chr = args[i + 1].replaceFirst("^chr", "");
			else if (args[i].equals("-id")) _id = 1;
			else if (args[i].equals("-B")) _bedFile = true;
			else if (args[i].equals("-S")) _strand = Integer.parseInt(args[i + 1]);
		}
		// An input file, an output file and at least one genome source are required; when both
		// -genomeDir and -genomeMFA are given, execute uses the MFA.
		if (_inputFileName == null || _outputFileName == null || (_genomeDirName == null && _genomeMFAFileName == null))
			throw new IllegalArgumentException(_USAGE);
	}

	public static void main(String args[]) {
		new MFAGenerator(args).execute();
	}

	/**
	 * Returns the number of sequences written.
	 */
	public int execute() {
		printInfo();
		Map<String, Integer> chrSize = null;
		// The species table is consulted only when no sizes file was named and a species was; each
		// chromosome's size is the end of the first location in its list.
		Map<String, List<GenomicLocation>> chrToLength = _chrLengthFileName != null || _species == null ? null : GenomicParameters.getChrLength(_species);
		if (_chrLengthFileName != null) {
			chrSize = Util.readChromosomeSizes(_chrLengthFileName);
		} else if (chrToLength != null) {
			chrSize = new HashMap<String, Integer>();
			for (Map.Entry<String, List<GenomicLocation>> e : chrToLength.entrySet())
				chrSize.put(e.getKey(), e.getValue().get(0).getEnd());
		}
		// Chromosome names lose their chr prefix; a BED start is 0-based. A location that starts
		// past its chromosome's size is dropped.
		Map<String, List<GenomicLocation>> map = new HashMap<String, List<GenomicLocation>>();
		for (Map.Entry<String, GenomicLocation[]> e : Util.readChrStartEndFile(_inputFileName).entrySet()) {
			String chr = e.getKey();
			// With -chr, only that chromosome survives; with known sizes, chromosomes missing from
			// the size map are dropped whole, which also keeps chrSize.get from returning null
			// below.
			if ((_chr != null && !_chr.equals(chr)) || (chrSize != null && chrSize.get(chr) == null))
				continue;
			List<GenomicLocation> locations = new ArrayList<GenomicLocation>();
			for (GenomicLocation l : e.getValue()) {
				int start = _bedFile ? l.getStart() + 1 : l.getStart();
				if (chrSize != null && start > chrSize.get(chr))
					continue;
				// The end is clipped to the chromosome size: size 1000 and end 1200 give 1000.
				int end = chrSize == null ? l.getEnd() : Math.min(l.getEnd(), chrSize.get(chr));
				locations.add(new GenomicLocation(chr, l.getId(), start, end, l.getMisc()));
			}
			map.put(chr, locations);
		}
		// Reset here because the writers add to it once per record.
		_written = 0;
		if (_genomeMFAFileName != null)
			printMFAFromGenomeMFA(map);
		else
			printMFA(map);
		System.out.println(_written + " sequences written to " + _outputFileName);
		return _written;
	}

	/**
	 * Reads <genomeDir>/chr<name>.fa for each chromosome of the map.
	 */
	private void printMFA(Map<String, List<GenomicLocation>> map) {
		try (PrintWriter pw = new PrintWriter(new FileWriter(_outputFileName))) {
			for (String chr : map.keySet()) {
				// For -genomeDir /g and chromosome 5 this is /g/chr5.fa.
				String fileName = _genomeDirName + _SEP + "chr" + chr + ".fa";
				if (!new File(fileName).canRead()) {
					System.out.println("Can't read " + fileName + ", chr" + chr + " is skipped");
					continue;
				}
				SequenceIterator it = SeqIOTools.readFastaDNA(new BufferedReader(new FileReader(fileName)));
				// Only the first record of each chromosome file is used.
				printSequences(pw, it.nextSequence(), map.get(chr));
			}
		} catch (IOException | BioException e) {
			// Failures are only printed; execute still reports and returns the records written
			// before the failure.
			e.printStackTrace();
		}
	}

	/**
	 * Walks the genome's records, so that one chromosome at a time is in memory.
	 */
	private void printMFAFromGenomeMFA(Map<String, List<GenomicLocation>> map) {
		try (PrintWriter pw = new PrintWriter(new FileWriter(_outputFileName))) {
			SequenceIterator it = SeqIOTools.readFastaDNA(new BufferedReader(new FileReader(_genomeMFAFileName)));
			while (it.hasNext()) {
				Sequence seq = it.nextSequence();
				// Record names lose the chr prefix to match the map's keys; records with no
				// locations are read and passed over.
				List<GenomicLocation> locations = map.get(seq.getName().replaceFirst("^chr", ""));
				if (locations != null)
					printSequences(pw, seq, locations);
			}
		} catch (IOException | BioException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One record a location, its header the name (-id) or chr<name>:start-end; a location on the
	 * minus strand (-S) is reverse-complemented.
	 */
	private void printSequences(PrintWriter pw, Sequence seq, List<GenomicLocation> locations) throws BioException {
		for (GenomicLocation l : locations) {
			// BioJava's subList is 1-based with both ends included, which is why execute adds 1 to
			// a BED start: the BED interval 100 to 200 becomes subList(101, 200), 100 bases.
			SymbolList dna = seq.subList(l.getStart(), l.getEnd());
			if (_strand > 0) {
				// Column N of the input is read as misc element N-4, so -S 6 reads getMisc()[2]; a
				// "-" or "-1" there reverse-complements the bases.
				String strand = l.getMisc()[_strand - 4];
				if (strand.equals("-") || strand.equals("-1"))
					dna = DNATools.reverseComplement(dna);
			}
			// Without -id, a BED line "chr5 100 200" yields the header chr5:101-200.
			pw.write(">" + (_id == 1 ? l.getMisc()[0] : "chr" + l.getChr() + ":" + l.getStart() + "-" + l.getEnd()) + "\n");
			pw.write(dna.seqString() + "\n");
			_written++;
		}
	}

	private void printInfo() {
		System.out.println("Input file: " + _inputFileName + (_bedFile ? " (BED)" : ""));
		System.out.println("Output file: " + _outputFileName);
		System.out.println("Genome: " + (_genomeMFAFileName != null ? _genomeMFAFileName : _genomeDirName));
		// Null when neither a sizes file nor a species was given, in which case no location is
		// filtered or clipped by size.
		System.out.println("Chromosome sizes: " + (_chrLengthFileName != null ? _chrLengthFileName : _species));
		System.out.println("Chromosome: " + (_chr != null ? _chr : "all") + ", strand column: " + _strand + ", names as headers: " + (_id == 1));
	}
}
