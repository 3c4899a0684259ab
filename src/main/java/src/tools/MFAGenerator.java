package src.tools;

import java.util.List;
import java.util.Map;

import src.model.GenomicLocation;

/**
 * Every constructor and method below throws Error as soon as it runs, so no field is ever read or
 * written.
 */
public class MFAGenerator {

	/**
	 * With -B the input is read as BED; -S N names the input column holding the strand, given as
	 * +/- or 1/-1.
	 */
	private static final String _USAGE = "Usage: ... MFAGenerator.jar -i <inputFileName>  [-chrFile <ChromSizeFileName>  -spec <species hg19,hg18...> [-genomeDir genomeDirName -genomeMFA genomeMFAFileName] -o outputFileName -chr <chr> -id ] [-B (then input assumed to be a BED file) -S <N> (than Nth column in the input file is assumed to be a strand +/- or (1)/(-1)";
	private static String _SEP;

	private String _inputFileName;
	private String _outputFileName;
	private String _genomeDirName;
	private String _genomeMFAFileName;
	private String _species;
	private String _chrLengthFileName;
	private String _chr;
	private int _id;

	private char _format;
	private boolean _bedFile;
	private int _strand;

	public MFAGenerator(String args[]) {
		throw new Error("Unresolved compilation problems: \n\tThe import org.biojava.bio cannot be resolved\n\tThe import org.biojava.bio cannot be resolved\n\tThe import org.biojava.bio cannot be resolved\n\tSeqIOTools cannot be resolved\n\tSequenceIterator cannot be resolved to a type\n\tSeqIOTools cannot be resolved\n\tSequence cannot be resolved to a type\n");
	}

	public static void main(String args[]) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int execute() {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void printMFA(Map<String, List<GenomicLocation>> map) {
		throw new Error("Unresolved compilation problem: \n\tSeqIOTools cannot be resolved\n");
	}

	private void printMFA2(Map<String, List<GenomicLocation>> map) {
		throw new Error("Unresolved compilation problems: \n\tSequenceIterator cannot be resolved to a type\n\tSeqIOTools cannot be resolved\n\tSequence cannot be resolved to a type\n");
	}

	private void printInfo() {
		throw new Error("Unresolved compilation problem: \n");
	}
}
