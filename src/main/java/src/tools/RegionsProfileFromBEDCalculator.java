/*
 * Builds per-base or per-bin coverage profiles over a set of genomic regions from a file of
 * covered intervals. execute parses flags into static settings, then fills a float pile-up array
 * for each chromosome by adding each interval's coverage value across its span. It hands that
 * pile-up to calculateRegionsProfile when the bin is 1, or to calculateBinnedRegionsProfile
 * otherwise. Each of these writes one line per region and adds into the shared static
 * _totalProfile. Chromosomes that have regions but no intervals are handled afterwards with a null
 * pile-up, which produces lines of zeros.
 */
package src.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import src.model.GenomicLocation;
import src.utils.GenomicParameters;
import src.utils.Util;

public class RegionsProfileFromBEDCalculator {
	
	/**
	 * Printed when fewer than eight arguments are given, then the program exits.
	 */
	private static final String _USAGE =
        "Usage: java -jar .../RegionsProfileFromBEDCalculator.jar " +
        "-trueBED [if the BED file is zero based at start] " + 
        "-b <BEDFileName> -r <regionsFileName> -o <outputDirName> -s <species> [-c <name of the chromosome length file>, if species are also specified, has priority over specified species] [-n <name> - will be added to the output files name] " +
        "[-bin [last bin can be not complete] [-int <> - with this flag integer numbers are reported>] " +
        "[-t <Y or Z>, default no value just profiles for individual genes are reported, Y - total is calculated, Z - just total] " ;


	/**
	 * Sum over all regions, indexed by position or bin counted from each region's 5' end. It is
	 * allocated only when a total is requested, and both profile methods test it for null before
	 * adding to it.
	 */
	private static float [] _totalProfile = null;
	private static int _profileLength;
	/**
	 * Subtracted from interval starts: 1 treats them as 1-based, while 0 (set by -trueBED) treats
	 * them as zero-based.
	 */
	private static int _offset = 1;
    /**
     * Number of bases averaged into one output value.
     */
    private static int _bin = 1;
    private static boolean _doTotal = false;
    private static boolean _intOutput = false;
    /**
     * Cleared by "-t Z"; no .profile file is opened then, and pw stays null.
     */
    private static boolean _doIndividual = true;

	
	public static void main(String [] args) {
		String _svnid = "$Id: RegionsProfileFromBEDCalculator.java 117977 2016-03-10 20:00:13Z jdoe $";
    	System.out.println(_svnid);
		RegionsProfileFromBEDCalculator rcc = new RegionsProfileFromBEDCalculator();
		rcc.execute(args);
	}
	
	private void execute(String args []) {
        // Eight arguments is the minimum for four flag/value pairs.
        if (args.length < 8) {
            System.out.println(_USAGE);
            System.exit(-1);
        }
        
		String species = null;
        String chrSizeFileName = null;
        String name = "";
        String bedFileName = null;
        String outputDirName = null;
        String regionsFileName = null;

        // Value flags read args[i+1] without advancing i, so each value is also compared against
        // the flags on the next pass.
        for (int i = 0; i < args.length; i++) {
           	if (args[i].equals("-b")) { 
        		bedFileName = args[i+1];
			}
        	else if (args[i].equals("-o")) { 
        		outputDirName = args[i+1];
			}
        	else if (args[i].equals("-r")) { 
        		regionsFileName =args[i+1];
			}
        	else if (args[i].equals("-s")) {                
        		species = args[i+1]; 
			}
        	else if (args[i].equals("-c")) { 
        		chrSizeFileName = args[i+1];
			}
        	else if (args[i].equals("-n")) {                
        		name = args[i+1]; 
			}
        	else if (args[i].equals("-trueBED")) {                
        		_offset = 0; 
			}
        	else if (args[i].equals("-bin")) { 
        		_bin = Integer.parseInt(args[i+1]);
			}
        	else if (args[i].equals("-int")) { 
        		_intOutput = true;
			}
        	else if (args[i].equals("-t")) {                
        		// "Y" keeps per-region lines and adds a total, "Z" writes only the total, and any
        		// other value leaves the defaults.
        		if (args[i+1].equals("Y")) _doTotal = true; 
        		else if (args[i+1].equals("Z")) {
        			_doTotal = true; 
        			_doIndividual = false;
        		}			
			}
		}
        
        if (!_doTotal) System.out.println("NO total profile is generated!");
        		
        if (!(new File(outputDirName)).exists())
        	(new File(outputDirName)).mkdirs();
        
        if (_bin < 1) {
        	System.out.println("Warning: bin value is wrong, bin=" + _bin +  " Setting to default (bin=1)");
        	_bin = 1; 
        }
        
        // chromosome length information
        Map<String, Integer> chrSize = new HashMap<String, Integer>();
        // A chromosome size file takes priority over the species tables.
        if (chrSizeFileName != null) // has priority over species name 
        	chrSize = Util.readChromosomeSizes(chrSizeFileName);
        else if (species != null) {
            Map<String, List<GenomicLocation>> chrToLengthMap = GenomicParameters.getChrLength(species);
            if (chrToLengthMap == null) {
            	System.out.println("ERROR: use '-c' to give chromosome length file");
            	System.exit(-1);
            }
            String t;
            for (Iterator it = chrToLengthMap.keySet().iterator(); it.hasNext();) {
            	t = it.next().toString();
            	// For a species, each chromosome's length is the end of the first location listed
            	// for it.
            	chrSize.put(t, chrToLengthMap.get(t).get(0).getEnd());
            }
        }
        else {
        	System.out.println("Problem: neither species nor chromosome length file are specified");
        	System.exit(-1);
        }
        
        // regions
        Map<String, GenomicLocation[]> chrToRegions = null;
        if (regionsFileName != null) {
        	chrToRegions = Util.readChrStartEndFile(regionsFileName);
        }        	
                
        Map<String, GenomicLocation[]> bed = Util.readChrStartEndFile(bedFileName);
        
        // calculate if all the regions are of the same length
        int regionLength[] = Util.getRegionsLength(chrToRegions);
        // The two returned lengths must match for a total, because every region adds into the same
        // indices of _totalProfile.
        if (_doTotal && regionLength[0] != regionLength[1]) {
        	System.out.println("Regions have different length: exiting...");
        	System.exit(-1);
        }
        
        if (_doTotal) {
            // For example, 100-base regions with bin 30 give ceil(100/30) = 4 entries, the last
            // one covering 10 bases.
            _profileLength = (int) Math.ceil((double) regionLength[0]/_bin);        	
            _totalProfile = new float[_profileLength];
            System.out.println("profile length: " +  _profileLength);
        }
           
        String chr = null;
        int chrLength = 0;
        float [] pileup = null;
        Set<String> todoChr = new TreeSet<String>();
        // Output path is outputDir/name.<regions file name>; ".profile" or ".totalProfile" is
        // appended later.
        String outFileName = outputDirName.concat(File.separator).concat(name).concat(".").concat(new File(regionsFileName).getName());
        GenomicLocation[] bedRegions = null;
        GenomicLocation bedRegion = null;
        // Coverage carries over between intervals: an interval with no misc column reuses the last
        // parsed value, which starts at 1.
        float cov = 1;
        PrintWriter pw = null;
        try {
            if (_doIndividual)
            	pw = new PrintWriter(new FileWriter(outFileName+".profile"));

            for (Iterator it = bed.keySet().iterator();it.hasNext();) {
            	chr = it.next().toString();
            	
            	if (chrSize.get(chr) == null) {
            		System.out.println("No chr length information for chr " + chr);
            		continue;
            	}
            	 chrLength = chrSize.get(chr).intValue(); 
                 System.out.println("Profiling chr " + chr + " (" + chrLength + ")");
                 
                 // Indexed by 0-based position, with one spare slot.
                 pileup = new float[chrLength+1];
                 
                 bedRegions = bed.get(chr);
                 for (int r = 0; r < bedRegions.length; r++) {
                	bedRegion =  bedRegions[r];
                	if (bedRegion.getMisc() != null && bedRegion.getMisc().length > 0) 
                		cov = Float.parseFloat(bedRegion.getMisc()[0]);
                	// With the default offset of 1, an interval from 101 to 200 fills indices
                	// 100..199, i.e. 1-based positions 101..200. Both ends are clamped to the
                	// chromosome.
                	int start = Math.max(0, bedRegion.getStart()-_offset);
                	int end = Math.min(chrLength, bedRegion.getEnd());  
                	for (int p = start; p < end; p++)
                		pileup[p] += cov;
                 }
                 
                 if (_bin == 1)
                	 calculateRegionsProfile(pw, chr, chrLength, pileup, chrToRegions);
                 else
                	 calculateBinnedRegionsProfile(pw, chr, chrLength, pileup, chrToRegions);
            }
            
            // complete the profiling for the chromosomes with zero coverage
            todoChr = chrToRegions.keySet();
            todoChr.removeAll(bed.keySet()); // modify the todoChr object!!
            System.out.println("For regions on " + todoChr.size() + " chromosomes with NO coverage, output zeros.");
            for (Iterator it = todoChr.iterator(); it.hasNext();) {
            	chr = it.next().toString();
            	if (chrSize.get(chr) == null) {
            		System.out.println("No length information for chr: " + chr + ". Analysis is skipped."); 
            		continue;
            	}
            	 chrLength = chrSize.get(chr).intValue(); 
            	 if (_bin == 1)
                	 calculateRegionsProfile(pw, chr, chrLength, null, chrToRegions);
                 else
                	 calculateBinnedRegionsProfile(pw, chr, chrLength, null, chrToRegions);                	 
            }
            
            // The total file replaces the profile writer, and closing pw first flushes the
            // .profile output.
            if (_totalProfile != null) {
            	if (pw != null) pw.close();
            	pw = new PrintWriter(new FileWriter(outFileName+".totalProfile"));
            	System.out.println("Writing total profile");
            	// One value per line, in position or bin order from the 5' end.
            	for (int i = 0; i < _totalProfile.length; i++)
            		pw.write(_totalProfile[i]  + "\n");
            }
            pw.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        } 

	}
	
	/**
	 * Writes, for each region on chr, its ID followed by the average of each _bin-base bin, read
	 * from the 5' end according to strand. misc[0] of -1 means minus strand, and any other value
	 * means plus. Each bin average is also added into _totalProfile at the same bin index. Nothing
	 * is written if chr has no regions.
	 */
	private void calculateBinnedRegionsProfile(PrintWriter pw, String chr, int chrLength, float [] profile, Map<String, GenomicLocation[]> chrToRegions) {
		GenomicLocation  regions[] = chrToRegions.get(chr);
		
		if (regions == null) return; 
		System.out.println("Output coverages for " + regions.length + " regions on chr" + chr);
	    
	    int rStart, rEnd;
	    int rStrand = +1;
	    String rID = "";
	    StringBuffer out = null;
        double aveProfile = 0;
        int nbin = 0;
        
        if (profile == null) {
    		System.out.println("Pile-up file does not exist for chromosome: " + chr);
    		// output 0
    		for (int r = 0; r < regions.length; r++) {
    			rStart = regions[r].getStart();
    			rEnd = regions[r].getEnd();
    			// Uses raw coordinates, so a region 1..100 with bin 30 gets 4 zeros.
    			nbin = (int)Math.ceil((double)(rEnd - rStart + 1)/_bin);
    			if (regions[r].getMisc().length > 1)
    				rID = regions[r].getMisc()[1];
    			else rID = "";
    			out = new StringBuffer(rID);
    			for (int k = 0; k < nbin; k++)
    				out.append(" 0");
    			out.append("\n");
    			if (_doIndividual)
    				pw.write(out.toString());
    		}    			
        	return;
        }
	    
	    for (int r = 0; r < regions.length; r++) {
	    	// regions coordinates are 1-bases
	    	rStart = regions[r].getStart()-1;
	    	rEnd = regions[r].getEnd()-1;
			
			// Regions that fall outside the chromosome are skipped entirely, and no line is
			// written for them.
			if (rStart < 0 || rEnd >= chrLength)
				continue;
			
			nbin = (int)Math.ceil((double)(rEnd - rStart + 1)/_bin);
			
			if (regions[r].getMisc().length > 0) { 
			    rStrand = Integer.parseInt(regions[r].getMisc()[0]);
			    if (rStrand != -1) rStrand = +1;
			}
			else rStrand = +1;
		    
			if (regions[r].getMisc().length > 1)
			    rID = regions[r].getMisc()[1];
			else rID = "";
	        
	        out = new StringBuffer(rID);
	        if (rStrand == 1) {
	        	for (int k = 0; k < nbin; k++) {
	        		aveProfile = 0;
	        		// Bin k covers rStart+k*_bin up to at most rEnd; with rStart 0, rEnd 99 and
	        		// bin 30, the last bin is 90..99.
	        		for (int q = rStart+k*_bin; q <= Math.min(rEnd, rStart + (k+1)*_bin - 1); q++)
	        			aveProfile += profile[q];        			
	        		// Always divides by the full _bin, so the 10-base last bin above is summed and
	        		// divided by 30.
	        		aveProfile /= _bin;
	        		if (!_intOutput)
	        			out.append(" ").append(String.valueOf((float)aveProfile));
	        		else
	        		    out.append(" ").append(String.valueOf((int)(aveProfile + 0.5))); 
	        		if (_totalProfile != null)
	        			_totalProfile[k] += aveProfile;
	        	}		        	
	        }
	        else 
	        	for (int k = 0; k < nbin; k++) {
	        		aveProfile = 0;
	        		// On the minus strand, bins walk backwards from rEnd, so bin 0 holds the
	        		// region's last bases.
	        		for (int q = rEnd-k*_bin; q >= Math.max(rStart, rEnd - (k+1)*_bin + 1); q--)
	        			aveProfile += profile[q];        			
	        		aveProfile /= _bin;
	        		if (!_intOutput)
	        			out.append(" ").append(String.valueOf((float)aveProfile));
	        		else
	        		    out.append(" ").append(String.valueOf((int)(aveProfile + 0.5))); 
	        		if (_totalProfile != null)
	        			_totalProfile[k] += aveProfile;
	        	}	
	        
	        out.append("\n");
	        // The line is built even when it is not written, so the total still accumulates.
	        if (_doIndividual)
	        	pw.write(out.toString());	        
	    }
	    if (_doIndividual)
	        pw.flush();		
	}
	
	/**
	 * Writes one value per base for each region on chr, from the 5' end by strand. The ID is
	 * followed by a tab, and each value is followed by a space. Each base's value is also added
	 * into _totalProfile at its offset from the 5' end.
	 */
	private void calculateRegionsProfile(PrintWriter pw, String chr, int chrLength, float [] profile, Map<String, GenomicLocation[]> chrToRegions) {
		GenomicLocation  regions[] = chrToRegions.get(chr);
		
		if (regions == null) return; 
		System.out.println("Output coverages for " + regions.length + " regions on chr" + chr);
	    
	    int rStart, rEnd, rLength;
	    int rStrand = +1;
	    String rID = "";
	    StringBuffer out = null;
        
        if (profile == null) {
    		System.out.println("Pile-up file does not exist for chromosome: " + chr);
    		// output 0
    		for (int r = 0; r < regions.length; r++) {
    			rStart = regions[r].getStart();
    			rEnd = regions[r].getEnd();
    			if (regions[r].getMisc().length > 1)
    				rID = regions[r].getMisc()[1];
    			else rID = "";
    			out = new StringBuffer(rID);
    			// This method is called only with bin 1, so this writes one zero per base of
    			// end-start+1.
    			for (int p = rStart; p <= rEnd; p+=_bin)
    				out.append(" 0");
    			out.append("\n");
    			if (_doIndividual)
    				pw.write(out.toString());
    		}    			
        	return;
        }

	    for (int r = 0; r < regions.length; r++) {
	    	// regions coordinates are 1-bases
	    	rStart = Math.max(1, regions[r].getStart())-1;
	    	rEnd = Math.min(regions[r].getEnd(), chrLength)-1; // length = end-start+1
	    	rLength = rEnd - rStart + 1;
			
			if (regions[r].getMisc().length > 0) { 
			    // A strand value that is not a number throws NumberFormatException, which is not
			    // caught here.
			    rStrand = Integer.parseInt(regions[r].getMisc()[0]);
			    if (rStrand != -1) rStrand = +1;
			}
			else rStrand = +1;
		    
			if (regions[r].getMisc().length > 1)
			    rID = regions[r].getMisc()[1].concat("\t");
			else rID = "";
	        
	        out = new StringBuffer(rID);
	        if (rStrand == 1) {
	        	for (int k = 0; k < rLength; k++) {
	        		if (!_intOutput)        	        			
	        			out.append(String.valueOf(profile[rStart+k])).append(" ");
	        		else
		        		out.append(String.valueOf((int)(profile[rStart+k]+ 0.5))).append(" "); 
	        		if (_totalProfile != null)
	        			_totalProfile[k] += profile[rStart+k];
	        	}		        	
	        }
	        else 
	        	for (int k = 0; k < rLength; k++) {
	        		if (!_intOutput)
	        			out.append(String.valueOf(profile[rEnd-k])).append(" ");
	        		else
		        		out.append(String.valueOf((int)(profile[rEnd-k]+ 0.5))).append(" ");
	        		if (_totalProfile != null)
	        			_totalProfile[k] += profile[rEnd-k];
	        	}	
	        
	        out.append("\n");
	        if (_doIndividual)
	        	pw.write(out.toString());	        
	    }
	    // Flushing per chromosome pushes each chromosome's lines to the file before the next
	    // pile-up is built.
	    if (_doIndividual)
	        pw.flush();		
	}

	
}
