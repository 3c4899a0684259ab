/*
 * Builds read-coverage statistics per chromosome from aligned read starts. The constructor fills
 * static option fields and applies defaults for duplicates, extension length, bin size and
 * species. execute loads chromosome lengths and gets per-chromosome arrays of read starts from the
 * reads folder. It then writes a genome-wide per-base coverage histogram and, with -rndm,
 * Poisson-random bin profiles. The other writers follow one pattern: loop over the length map,
 * skip chromosomes without starts, count starts or extended reads into bins or per-base arrays,
 * and write one profile file per chromosome into <readsDir>/profile. Each length map holds one
 * location per chromosome whose end is the length.
 */
package src.tools;

import cern.jet.random.Poisson;
import cern.jet.random.engine.RandomEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import src.model.GenomicLocation;
import src.utils.GenomicParameters;
import src.utils.Util;

/**
 * ReadProfiler computes coverage profiles from aligned read starts.
 */
public class ReadProfiler {

	private static final String _SEP = File.separator;
	private static final String _USAGE = 
		"Usage: ... ReadProfiler.jar -i <readsDirName> [-xset <xsetLength> -dups <dups: N(d)/Y> -bin <binSize> -spec <species hg18/mm8> -rndm  -chr <chrLengthFileName>]";

	/**
	 * Options are static, so a new instance overwrites the values every other instance sees.
	 */
	private static String _readsDirName = null;
	private static int _xsetLength = 0;
	private static char _dups = ' ';
	private static int _binSize = 0;
	private static String _species = null;
	private static boolean _random = false;
	/**
	 * Top bucket of both coverage histograms; any higher coverage is counted in this last bucket.
	 */
	private static int _maxCoverage = 1000;
	
	private static String _chrLengthFileName = null;
		
	/**
	 * Written at the top of each BED profile in writeMaxCoverageProfiles, with LENGTH replaced by
	 * the chromosome length.
	 */
	private static final String bpl = "browser position chr10:0-LENGTH";
    /**
     * Wiggle track line written right after the browser line in each BED profile.
     */
    private static final String tl = "track type=wiggle_0 name='profile' description='coverage_profile' visibility=full maxHeightPixels=20:20:20 color=100,100,150 yLineMark=0.0 yLineOnOff=on priority=10 autoScale=off viewLimits=0:1";
    
	
	public ReadProfiler(String args[]) {
		
		// Unlike MFAGenerator, -chr here names a tab-separated chromosome length file.
		for(int i = 0; i < args.length; i++){
            if(args[i].equals("-i")) _readsDirName = args[i+1];
            else if(args[i].equals("-xset")) _xsetLength = Integer.parseInt(args[i+1]);
            else if(args[i].equals("-dups")) _dups = args[i+1].charAt(0);
            
            else if(args[i].equals("-bin")) _binSize = Integer.parseInt(args[i+1]);            
            else if(args[i].equals("-spec")) _species = args[i+1];
            else if(args[i].equals("-rndm")) _random = true;
            else if(args[i].equals("-chr")) _chrLengthFileName = args[i+1];
		}
		if(_readsDirName == null) 
			throw new IllegalArgumentException(_USAGE);
		
		// Only the first character of -dups counts and the check is case-sensitive, so "-dups yes"
		// gives 'y' and falls back to 'N'.
		if((_dups != 'N') && (_dups != 'Y')) {
			System.out.println("'dups' is set to default = 'N'");		
			_dups = 'N';
		}
		// Zero or negative values, including an unset option, fall back to the defaults.
		if(_xsetLength < 1) {
			System.out.println("'xsetLength' is set to default = '200'");
			_xsetLength = 200;
		}
		 
		if(_binSize < 1) {
			System.out.println("'binSize' is set to default = '1000'");
			_binSize = 1000;
		}
		if(_species == null) {
			System.out.println("'species' is set to default = 'hg18'");
			_species = "hg18";
		}else {
			System.out.println("'species' is set to  = '" + _species + "'");
		}
	}

	public static void main(String[] args){
		
		ReadProfiler profiler = new ReadProfiler(args);
		profiler.execute();
		
	}
		
	/**
	 * Reads the chromosome lengths and read starts, then writes the coverage
	 * distribution and, if requested, random profiles.
	 */
	private void execute(){
		String _svnid = "$Id: ReadProfiler.java 110072 2015-05-07 02:06:31Z devuser $"; 
  		System.out.println(_svnid);
  		
		Map<String, List<GenomicLocation>> chrToLengthMap = null;
		// Without a length file the species table is loaded; a named length file must be readable,
		// or an exception stops execution here.
		if(_chrLengthFileName == null){
			chrToLengthMap = GenomicParameters.getChrLength(_species, "\t");
		}else{
			File chrLengthFile = new File(_chrLengthFileName);
			if(!chrLengthFile.canRead())
				throw new IllegalArgumentException("Wrong file name: " + _chrLengthFileName);
			chrToLengthMap = new HashMap();
			try {
				System.out.println("Reading MAP from file: " + _chrLengthFileName);
				BufferedReader brchr = new BufferedReader (new FileReader( _chrLengthFileName ) );
				String line = null;
				String[] temp = null;
				List<GenomicLocation> gl = null;
				// Each non-blank line is split on tabs into a name and a length and stored as one
				// location ending at the length, so callers read get(0).getEnd() just as with the
				// species table; a repeated name keeps its last length.
				while((line = brchr.readLine()) != null){
					if(line.trim().isEmpty()) continue;
					temp = line.trim().split("\t");  
					gl = new ArrayList();
					gl.add(new GenomicLocation(temp[0], 1, 1, Integer.parseInt(temp[1]), new String[]{}));
					chrToLengthMap.put(temp[0], gl);
				}
				brchr.close();
			
			} catch (IOException e1) {
				// A read error is only printed, and the map keeps the lines read so far.
				e1.printStackTrace();
			}
		}	
		
		// Read starts come from the reads subfolder of the -i folder.
		String readsFileDirName = _readsDirName.concat(_SEP).concat("reads");
		Map<String, int[]> chrToReadStarts = Util.getChrToXsetStartsMap(chrToLengthMap,readsFileDirName,null,_xsetLength, _dups ,0);
		
		writeChromosomalCoverage(chrToLengthMap, chrToReadStarts, _xsetLength);
		if(_random) writeRandomProfiles(chrToLengthMap, chrToReadStarts);
		
	}
	/**
	 * Counts reads per fixed-size bin by the centre of each extended read, start plus xset/2 minus
	 * 1: with xset 200 and bin 1000, a start of 950 maps to (950+99)/1000 = 1. A chromosome of
	 * length 2500 gets (2499/1000)+1 = 3 bins.
	 */
	private void writeProfiles(Map<String, List<GenomicLocation>> chrToLengthMap, Map<String, int[]> chrToReadStarts){

		File outDir = new File(_readsDirName.concat(_SEP).concat("profile"));
		if(!outDir.exists()) outDir.mkdirs();
		
		String outFileName = outDir.getPath().concat(_SEP).concat("CHR.profile");
		System.out.println("Writing profiles in folder: " + outFileName);
		PrintWriter pw = null;
		String chr = null;
		int[] profile = null;
		int[] readStarts = null;
		
		Iterator it = chrToLengthMap.keySet().iterator();
		while(it.hasNext()){
			chr = it.next().toString();
			int chrLength = chrToLengthMap.get(chr).get(0).getEnd();
			int nbins = ((chrLength - 1) / _binSize) + 1;
			profile = new int[nbins];
			
			readStarts = chrToReadStarts.get(chr);
			if(readStarts == null) continue;
			int index;
			for (int r = 0; r < readStarts.length; r++){
				index = (readStarts[r] + ((_xsetLength / 2) - 1))/_binSize;
				if(index >= nbins){
					// A bin index past the last bin is printed instead of counted.
					System.out.println(nbins + "\t" + index);
				}else{
					profile[index]++;
				}
			}
			// N[n] counts bins holding exactly n+1 reads, so empty bins and bins with more than
			// ten reads are not tallied.
			int N[] = new int[10]; //up to 10 reads!!!
			try{
				pw = new PrintWriter(new FileWriter(outFileName.replaceAll("CHR", chr)));
				for (int p = 0; p < profile.length; p++){
					pw.write(profile[p] + "\n");
					for (int n = 0; n < N.length; n++){
						if(profile[p] == (n + 1))
							N[n]++;
					}
				}
				pw.close();
					
			}catch(IOException e){e.printStackTrace();}
				
			// Prints chromosome, length, read count and mean reads per bin: bin 500, 2000 reads
			// and length 100000 give 10.0.
			System.out.println(chr + "\t" + chrLength + "\t" + readStarts.length + "\t" + (double)_binSize * readStarts.length / chrLength);
			for(int n = 1; n < N.length; n++){
				// For n from 1 to 9, prints the bins with n reads, the bins with n+1 reads and
				// round(n times the second over the first); for n = 1, counts of 10 and 30 give 3.
				System.out.println(N[n - 1] + "\t" + N[n] + "\t" + Math.round((double)n * N[n] / N[n - 1]));
			}
		}
	}

	/**
	 * Same as writeProfiles except that each read is binned by its raw start with no shift: a
	 * start of 950 with bin 1000 falls in bin 0. It writes to the same CHR.profile names.
	 */
	private void writeReadCountProfile(Map<String, List<GenomicLocation>> chrToLengthMap, Map<String, int[]> chrToReadStarts){

		File outDir = new File(_readsDirName.concat(_SEP).concat("profile"));
		if(!outDir.exists()) outDir.mkdirs();
		
		String outFileName = outDir.getPath().concat(_SEP).concat("CHR.profile");
		System.out.println("Writing profiles in folder: " + outFileName);
		PrintWriter pw = null;
		String chr = null;
		int[] profile = null;
		int[] readStarts = null;
		
		Iterator it = chrToLengthMap.keySet().iterator();
		while(it.hasNext()){
			chr = it.next().toString();
			int chrLength = chrToLengthMap.get(chr).get(0).getEnd();
			int nbins = ((chrLength - 1) / _binSize) + 1;
			profile = new int[nbins];
			
			readStarts = chrToReadStarts.get(chr);
			if(readStarts == null) continue;
			int index;
			for (int r = 0; r < readStarts.length; r++){
				index = (readStarts[r])/_binSize;
				if(index >= nbins){
					System.out.println(nbins + "\t" + index);
				}else{
					profile[index]++;
				}
			}
			int N[] = new int[10]; //up to 10 reads!!!
			try{
				pw = new PrintWriter(new FileWriter(outFileName.replaceAll("CHR", chr)));
				for (int p = 0; p < profile.length; p++){
					pw.write(profile[p] + "\n");
					for (int n = 0; n < N.length; n++){
						if(profile[p] == (n + 1))
							N[n]++;
					}
				}
				pw.close();
					
			}catch(IOException e){e.printStackTrace();}
				
			System.out.println(chr + "\t" + chrLength + "\t" + readStarts.length + "\t" + (double)_binSize * readStarts.length / chrLength);
			for(int n = 1; n < N.length; n++){
				System.out.println(N[n - 1] + "\t" + N[n] + "\t" + Math.round((double)n * N[n] / N[n - 1]));
			}
		}
	}	
	
	/**
	 * Like writeProfiles, but lengths arrive as strings keyed by chromosome and are parsed with
	 * Integer.parseInt.
	 */
	private void writeAdaptiveLengthProfiles(Map<String, String> chrToLengthMap, Map<String, int[]> chrToReadStarts){

		File outDir = new File(_readsDirName.concat(_SEP).concat("profile"));
		
		if(!outDir.exists()) outDir.mkdirs();
		
		String outFileName = outDir.getPath().concat(_SEP).concat("CHR.profile");
		System.out.println("Writing profiles in folder: " + outFileName);
		PrintWriter pw = null;
		String chr = null;
		int[] profile = null;
		int[] readStarts = null;
		
		Iterator it = chrToLengthMap.keySet().iterator();
		while(it.hasNext()){
			chr = it.next().toString();
			int chrLength = Integer.parseInt(chrToLengthMap.get(chr));
			int nbins = ((chrLength - 1) / _binSize) + 1;
			profile = new int[nbins];
			
			readStarts = chrToReadStarts.get(chr);
			if(readStarts == null) continue;
			
			for (int r = 0; r < readStarts.length; r++){
				int index = (readStarts[r] + ((_xsetLength / 2) - 1))/_binSize;
				profile[index]++;
			}
			int N[] = new int[10]; //up to 10 reads!!!
			try{
				pw = new PrintWriter(new FileWriter(outFileName.replaceAll("CHR", chr)));
				for (int p = 0; p < profile.length; p++){
					pw.write(profile[p] + "\n");
					for (int n = 0; n < N.length; n++){
						if(profile[p] == (n + 1))
							N[n]++;
					}
				}
				pw.close();
					
			}catch(IOException e){e.printStackTrace();}
				
			System.out.println(chr + "\t" + chrLength + "\t" + readStarts.length + "\t" + (double)_binSize * readStarts.length / chrLength);
			for(int n = 1; n < N.length; n++){
				System.out.println(N[n - 1] + "\t" + N[n] + "\t" + Math.round((double)n * N[n] / N[n - 1]));
			}
		}
	}
	/**
	 * Builds per-base coverage by extending each read xset bases. It then writes each bin's
	 * highest coverage both as a plain column and as BED lines, and accumulates a capped histogram
	 * of these bin maxima over all chromosomes.
	 */
	private void writeMaxCoverageProfiles(Map<String, List<GenomicLocation>> chrToLengthMap, Map<String, int[]> chrToReadStarts){

		File outDir = new File(_readsDirName.concat(_SEP).concat("profile"));
		if(!outDir.exists()) outDir.mkdirs();
		
		String outFileName = outDir.getPath().concat(_SEP).concat("CHR.profile");
		String outFileNameBED = outDir.getPath().concat(_SEP).concat("CHR.profile.BED");
		System.out.println("Writing profiles in folder: " + outFileName);
		PrintWriter pw = null;
		PrintWriter pwb = null;
		String chr = null;
		int[] profile = null;
		int[] readStarts = null;

		int[] coverage = new int[_maxCoverage + 1];
		
		int binStart = 0;
		int binEnd = 0;
		
		Iterator it = chrToLengthMap.keySet().iterator();
		while(it.hasNext()){
			chr = it.next().toString();
			System.out.println(">> " + chr);
			int chrLength = chrToLengthMap.get(chr).get(0).getEnd();
			profile = new int[chrLength];
			
			readStarts = chrToReadStarts.get(chr);
			if(readStarts == null) continue;
			
			for (int r = 0; r < readStarts.length; r++){
				// Read starts are treated as 1-based: start s fills indices from s-1, so start 1
				// with xset 200 covers indices 0 to 199; the loop stays below chrLength - 1.
				int maxProfileIndex = Math.min(readStarts[r] - 1 + _xsetLength, chrLength - 1);
				for (int p = (readStarts[r] - 1); p < maxProfileIndex; p++){
					profile[p]++;
				}
			}
			int nbins = ((chrLength - 1) / _binSize) + 1;
			
			try{
				pw = new PrintWriter(new FileWriter(outFileName.replaceAll("CHR", chr)));
				pwb = new PrintWriter(new FileWriter(outFileNameBED.replaceAll("CHR", chr)));
				
				pwb.write(bpl.replaceAll("LENGTH", String.valueOf(chrLength)) + "\n");
				pwb.write(tl + "\n");
				
				for (int binIndex = 0; binIndex < nbins; binIndex++){
					int maxBinCoverage = 0;
					int maxProfileIndex = Math.min((1+binIndex) * _binSize, chrLength - 1);
					for (int profileIndex = binIndex * _binSize; profileIndex < maxProfileIndex; profileIndex++){
						if(profile[profileIndex] > maxBinCoverage) maxBinCoverage = profile[profileIndex]; 
					}
					// Bin maxima above _maxCoverage land in its last bucket.
					coverage[Math.min(maxBinCoverage, _maxCoverage)]++;
					pw.write(maxBinCoverage + "\n");
					
					binStart = binIndex * _binSize;
					// Bin 2 of size 1000 on a 2500-base chromosome gives BED coordinates 2000 and
					// 2500.
					binEnd = Math.min((binIndex + 1) * _binSize - 1 , chrLength);
					pwb.write("chr" + chr + "\t" + binStart + "\t" + binEnd + "\t" + maxBinCoverage + "\n");
				}
				pw.close();
				pwb.close();
					
			}catch(IOException e){e.printStackTrace();}

		}
		// The total is the number of bins over all chromosomes.
		int total = 0;
		for(int i = 0; i <= _maxCoverage; i++){
			total += coverage[i];
		}
		int cumulativeCoverage = 0;
		try{
			outFileName = outDir.getPath().concat(_SEP).concat("coverage.distribution");
			pw = new PrintWriter(new FileWriter(outFileName));
			for(int i = 0; i <= _maxCoverage; i++){
				cumulativeCoverage += coverage[i];
				// Each row is the cumulative fraction of bins whose maximum is at most i: counts
				// 5, 3 and 2 give 0.5, 0.8 and 1.0.
				pw.write(i + "\t" + (double)cumulativeCoverage / total + "\n");
			}
			pw.close();
		}catch(IOException e){e.printStackTrace();}

	}
	/**
	 * Extends each read by _xsetLength bases into a per-base array and counts every base into a
	 * histogram capped at _maxCoverage. It sums these histograms over chromosomes for
	 * coverage.dat, so memory grows with the longest chromosome's length.
	 */
	private void writeChromosomalCoverage(Map<String, List<GenomicLocation>> chrToLengthMap, Map<String, int[]> chrToReadStarts, int xset){

		File outDir = new File(_readsDirName.concat(_SEP).concat("profile"));
		if(!outDir.exists()) outDir.mkdirs();
		
		String outFileName = outDir.getPath().concat(_SEP).concat("CHR.profile");
		System.out.println("Writing profiles in folder: " + outFileName);
		PrintWriter pw = null;
		String chr = null;
		int[] profile = null;
		int[] readStarts = null;
		int[] chromosomalCoverage = null;
		long[] totalCoverage = new long[_maxCoverage + 1];
		int index = 0;
		Map<String, int[]> chrToCromosomalCoverage = new HashMap<String, int[]>();
		
		Iterator it = chrToLengthMap.keySet().iterator();
		while(it.hasNext()){
			chr = it.next().toString();
			readStarts = chrToReadStarts.get(chr);
			// Chromosomes without a starts array are skipped before their per-base array is
			// allocated, so they add nothing to the histogram.
			if(readStarts == null) continue;
			System.out.println(">> " + chr);
			
			int chrLength = chrToLengthMap.get(chr).get(0).getEnd();
			profile = new int[chrLength];
			chromosomalCoverage = new int[_maxCoverage + 1];
			
			for (int r = 0; r < readStarts.length; r++){
				// Here the bound is chrLength, so a read may reach the last base; start 1 with
				// xset 200 covers indices 0 to 199.
				int maxProfileIndex = Math.min(readStarts[r] - 1 + _xsetLength, chrLength) ;
				for (int p = (readStarts[r] - 1); p < maxProfileIndex; p++){
					profile[p]++;
				}
			}
			// Every base is counted once, uncovered bases at index 0, so the total equals the
			// summed lengths of the chromosomes that have a starts array.
			for (int p = 0; p < chrLength; p++){
				index = Math.min(profile[p], _maxCoverage);
				chromosomalCoverage[index]++;
				totalCoverage[index] += 1;
			}
			chrToCromosomalCoverage.put(chr, chromosomalCoverage);
		}
		double total = 0;
		for(int i = 0; i <= _maxCoverage; i++) total += totalCoverage[i];
		
		try{
			outFileName = outDir.getPath().concat(_SEP).concat("coverage.dat");
			pw = new PrintWriter(new FileWriter(outFileName));
			// Row i holds i, the base count at coverage i, and the count of bases with coverage i
			// or more: the total minus the counts below i. Counts of 60, 30 and 10 give the rows
			// "0 60 100", "1 30 40" and "2 10 10".
			pw.write("0" + "\t" + totalCoverage[0] + "\t" + total + "\n");			
			// Running count of bases below coverage i, subtracted from the total for the third
			// column.
			double below = 0;
			for(int i = 1; i <= _maxCoverage; i++){
				below += totalCoverage[i-1];
				pw.write(i + "\t" + totalCoverage[i] + "\t" + (total - below)  + "\n");
			}
			pw.close();
		}catch(IOException e){e.printStackTrace();}
		
	}
	/**
	 * Writes a control profile for each chromosome with a starts array: nbins draws from a Poisson
	 * distribution whose mean is that chromosome's observed reads per bin. The draws go one per
	 * line to randomProfile/<chr>.profile.
	 */
	private void writeRandomProfiles(Map<String, List<GenomicLocation>> chrToLengthMap, Map<String, int[]> chrToReadStarts){

		File outDir = new File(_readsDirName.concat(_SEP).concat("randomProfile"));
		if(!outDir.exists()) outDir.mkdirs();
		
		String outFileName = outDir.getAbsolutePath().concat(_SEP).concat("CHR.profile");
		System.out.println("Writing profiles in folder: " + outFileName);
		PrintWriter pw = null;
		String chr = null;
		
		Iterator it = chrToLengthMap.keySet().iterator();
		while(it.hasNext()){
			chr = it.next().toString();
			int chrLength = chrToLengthMap.get(chr).get(0).getEnd();
			int nbins = ((chrLength - 1) / _binSize) + 1;
			
            // create a random engine and a distribution
			if(chrToReadStarts.get(chr) == null) continue;
            int totalNumberOfReads = chrToReadStarts.get(chr).length;
            // The Poisson mean: bin 1000, 50000 reads and length 1,000,000 give 50.
            double meanNumberPerBin = (double)_binSize * totalNumberOfReads / chrLength;
            System.out.println(chr + "\t" + chrLength + "\t" + meanNumberPerBin);
            Poisson poisson = new Poisson(meanNumberPerBin, RandomEngine.makeDefault());
							
			try{
				pw = new PrintWriter(new FileWriter(new File(outDir, chr.concat(".profile"))));
				for (int bin = 0; bin < nbins; bin++){
					pw.write(poisson.nextInt() + "\n");
				}
				pw.close();
					
			}catch(IOException e){e.printStackTrace();}
		}
	}
	
}
