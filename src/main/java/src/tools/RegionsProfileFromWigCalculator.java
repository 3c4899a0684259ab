/*
 * Turns a fixedStep wig signal track, plain or gzipped, into per-region profiles. It reads the wig
 * one chromosome at a time into a per-base float array sized from a chromosome length table. Each
 * time the chromosome changes, and once at the end, it hands that array to the per-base or binned
 * method, which writes one strand-oriented row per region to a .profile file. The static settings
 * parsed in execute steer both methods, and when a total is requested the methods also sum every
 * region's values position by position into the shared _totalProfile, which is written last to a
 * .totalProfile file. Chromosomes that have regions but no wig block get all-zero rows.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import src.model.GenomicLocation;
import src.utils.GenomicParameters;
import src.utils.Util;

public class RegionsProfileFromWigCalculator {

  private static final String _USAGE = 
    "Usage: java -jar .../RegionsProfileFromWigCalculator.jar -w <String: wig file name> "+
    "-r <String: regions file name> -o <String: output dir name> "+
    "-s <String: species (hg19, mm10,...)> "+
    "[-c <String: chromosome length file name>, if species are also specified, has priority over specified species] "+
    "[-n <String: name will be added to the output files name>] "+
    "[-bin <int: bin size> (last bin can be not complete)] "+
    "[-int <> - output will be rounded] "+
    " [-t <String: values Y or Z>, default no value just profiles for individual genes are reported, "+
    "Y - total is calculated as well, Z - just total, no individual profiles] ";
  

  public static void main(String[] args) {

    String _svnid = "$Id: RegionsProfileFromWigCalculator.java 117977 2016-03-10 20:00:13Z devuser $";
    System.out.println(_svnid);
    
    RegionsProfileFromWigCalculator rcc = new RegionsProfileFromWigCalculator();
    rcc.execute(args);
  }

  /**
   * Sum over all regions, indexed by position (or bin) within the region, counted from the region
   * start on the plus strand and from its end on the minus strand; allocated only when a total is
   * requested.
   */
  private static float[] _totalProfile = null; 
  private static int _profileLength;
  private static boolean _doTotal = false;
  private static boolean _intOutput = false;
  /**
   * _doIndividual is cleared only by -t Z, which also sets _doTotal, so at least one output file
   * is written.
   */
  private static boolean _doIndividual = true;
  private static int _bin = 1;

  
  private void execute(String[] args) {
    // Four flags with values are required, hence at least eight arguments; only the count is
    // checked, not which flags are present.
    if(args.length < 8) {
      System.out.println(_USAGE);
      System.exit(-1);
    }
    String species = null;
    String chrSizeFileName = null;
    String name =  null;
    String wigFileName =  null;
    String outputDirName =  null;
    String regionsFileName = null;
    // Each flag reads its value from the next argument; that value is also visited as a flag on
    // the following pass, where it matches nothing unless it equals a flag name.
    for(int i = 0; i < args.length ; i++) {
      if(args[i].equals("-w"))
        wigFileName = args[i+1];
      else if(args[i].equals("-o"))
        outputDirName = args[i+1];
      else if(args[i].equals("-r"))
        regionsFileName = args[i+1];
      else if(args[i].equals("-s"))
        species = args[i+1];
      else if(args[i].equals("-c"))
        chrSizeFileName = args[i+1];
      else if(args[i].equals("-t")) {
        // Any -t value other than Y or Z leaves the defaults, which give individual profiles only.
        if(args[i+1].equals("Y")) {
          _doTotal = true;
        } else if(args[i+1].equals("Z")) {
          _doTotal = true;
          _doIndividual = false;
        }
      } else if(args[i].equals("-n"))
        name = args[i+1];
      else if(args[i].equals("-bin")) {
        _bin = Integer.parseInt(args[i+1]);
        // A bin below 1 falls back to 1, which selects the per-base method rather than the binned
        // one.
        if(_bin < 1) {
          System.out.println("Warning: bin value is wrong, bin="+_bin+" Setting to default (bin=1)");
          _bin = 1;
        } else {
          System.out.println("Binning profile with bin: "+_bin);
        }
      }
      else if(args[i].equals("-int")) {
        _intOutput = true;
      }
    }

    if(!_doTotal) {
      System.out.println("NO total profile is generated!");
    }
    if(!new File(outputDirName).exists()) {
      new File(outputDirName).mkdirs();
    }
    
    String line  = null;
    String[] temp = null;
    Map<String, Integer> chrSize = new HashMap<String, Integer>();
    // A -c file takes priority over -s; for a species, each chromosome's length is the end of the
    // first location in its list.
    if(chrSizeFileName != null) {
      chrSize = Util.readChromosomeSizes(chrSizeFileName);
    } else if(species != null) {
      Map<String, List<GenomicLocation>> chrToLengthMap = GenomicParameters.getChrLength(species);
      if(chrToLengthMap == null) {
        System.out.println("ERROR: use '-c' to give chromosome length file");
        System.exit(-1);
      }
      for(Iterator it = chrToLengthMap.keySet().iterator(); it.hasNext();) { 
        String t = it.next().toString();
        chrSize.put(t, chrToLengthMap.get(t).get(0).getEnd());
      }
    } else {
      System.out.println("Problem: neither species nor chromosome length file are specified");
      System.exit(-1);
    }
    
    Map<String, GenomicLocation[]> chrToRegions = null;
    if(regionsFileName != null) {
      chrToRegions = Util.readChrStartEndFile(regionsFileName);
    }
    
    int[] regionLength = Util.getRegionsLength(chrToRegions);
    // The total adds values at the same index across regions, so the two values from
    // getRegionsLength must be equal, or the run stops before the wig is read.
    if(_doTotal && regionLength[0] != regionLength[1]) {
      System.out.println("Regions have different length: exiting...");
      System.exit(-1);
    }
    
    if(_doTotal) {
      // There is one slot per bin, rounded up: regions of 1000 bases with bin 30 give ceil(33.33)
      // = 34 slots.
      _profileLength = (int)Math.ceil((double)regionLength[0]/_bin);
      _totalProfile = new float[_profileLength];
      System.out.println("profile length: "+_profileLength);
    }

    
    String chr = null;
    String chrc = null;
    int chrLength = 0;
    float[] profile = null;
    int startOfTheBlock = 0;
    int offset = -1;
    Set<String> doneChr = new TreeSet<String>(); 
    int step = 1;
    int end = 0;
    // Output files are named dir/[name.]regionsFileName, with .profile or .totalProfile appended.
    String outFileName = outputDirName.concat(File.separator);
    if(name != null) { 
      outFileName = outFileName.concat(name).concat(".");
    }
    outFileName = outFileName.concat(new File(regionsFileName).getName()); 
    boolean okChromosome = true;
    PrintWriter pw = null;
    try {
      if(_doIndividual)
        pw = new PrintWriter(new FileWriter(outFileName.concat(".profile")));
      BufferedReader br = null;
      // Compression is chosen from the .gz extension alone.
      if(wigFileName.endsWith(".gz")) {
        br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(wigFileName))));
      } else {
        br = new BufferedReader(new FileReader(wigFileName));
      }
      System.out.println("Analyzing WIG file: "+wigFileName);
      while ((line = br.readLine()) != null) {
        // Only fixedStep headers are parsed, split on single spaces as chrom=, start=, step=; the
        // chromosome name loses its "chr" text, and all later lookups use that form.
        if(line.startsWith("fix")) {
          temp = line.trim().split(" ");
          chrc = temp[1].split("=")[1].replaceAll("chr", "");
          if(chr == null) 
          { 
            chr = chrc;
            doneChr.add(chr);
            if(chrSize.containsKey(chr)) {
              chrLength = chrSize.get(chr);
              System.out.println("Profiling chr "+chr+" ("+chrLength + ")");
            } else {
              System.out.println("Cant find chr: "+chr+" in the chr length file");
            }
            profile = new float[chrLength];
          } else if(!chr.equals(chrc)) {
            // A new chromosome with no known length is skipped without finishing the current one,
            // and its data lines are then dropped by the containsKey test below; okChromosome
            // limits the message to the first such chromosome in the run.
            if(chrSize.get(chrc) == null) {
              if(okChromosome)
                System.out.println("No length for chromosome "+chrc+" skipping...");
              okChromosome = false;
              continue;
            }
            // A first chromosome with no length has a profile of length 0.
            chrLength = chrSize.getOrDefault(chr, 0);
            if(_bin == 1) {
              // The finished chromosome is written out before its array is replaced by one sized
              // for the next chromosome.
              calculateRegionsProfile(pw, chr, chrLength, profile, chrToRegions);
            } else {
              calculateBinnedRegionsProfile(pw, chr, chrLength, profile, chrToRegions);
            }
            if(_doIndividual)
              pw.flush();
            chr = chrc;
            if(chrSize.get(chr) == null) {
              System.out.println("No length for chromosome "+chr+" skipping...");
              continue;
            }
            doneChr.add(chr);
            chrLength = chrSize.get(chr);
            System.out.println("Profiling chr "+chr+" ("+chrLength + ")");
            profile = new float[chrLength];
          }
          // start is 1-based and offset starts at -1, so each data line fills step positions from
          // 0-based index start-1 onward: start=100 with step=10 fills indices 99..108, then
          // 109..118.
          startOfTheBlock = Integer.valueOf(temp[2].split("=")[1]);
          step = Integer.valueOf(temp[3].split("=")[1]);
          offset = -1;
        } else if(line.startsWith("track")) {
          continue;
        } else if(!chrSize.containsKey(chrc)) {
          // The values of a skipped chromosome's block are dropped.
          continue;
        } else {
          // Positions past the chromosome length are dropped.
          end = Math.min(startOfTheBlock+offset+step, chrLength);
          for(int i = startOfTheBlock+offset; i < end; i++) {
            profile[i] = Float.valueOf(line.trim());
          }
          offset += step;
        }
      }
      br.close();
      // The last chromosome in the wig is profiled only here, after the loop.
      doneChr.add(chr);
      if(_bin == 1) {
        calculateRegionsProfile(pw, chr, chrLength, profile, chrToRegions);
      } else {
        calculateBinnedRegionsProfile(pw, chr, chrLength, profile, chrToRegions);
      }
      // keySet is a view of chrToRegions, so removing the done chromosomes also drops them from
      // the map; only the remaining ones are looked up afterwards.
      Set<String> todoChr = chrToRegions.keySet();
      todoChr.removeAll(doneChr);
      System.out.println("For chromosomes that were not yet done: "+todoChr.size()+" chromosomes");
      for(Iterator it = todoChr.iterator(); it.hasNext();){
        
        chr = it.next().toString();
        if(chrSize.get(chr) == null) {
          System.out.println("No information for chr: "+chr);
          continue;
        }
        chrLength = chrSize.get(chr);
        // No wig block: its regions are reported as having no data.
        profile = null;
        if(_bin == 1) {
          calculateRegionsProfile(pw, chr, chrLength, profile, chrToRegions);
        } else {
          calculateBinnedRegionsProfile(pw, chr, chrLength, profile, chrToRegions);
        }
      }
      // The .profile writer is closed and pw is reopened on the total file, so the final close
      // acts on whichever file was written last.
      if(_doTotal) {
        if(pw != null) pw.close();
        pw = new PrintWriter(new FileWriter(outFileName.concat(".totalProfile")));
        System.out.println("Writing total profile");
        for(int i = 0; i < _totalProfile.length; i++) {
          pw.write(_totalProfile[i]+"\n");
        }
      }
      
      br.close();
      // pw is open here, because either individual rows or the total was requested.
      pw.close();
    } catch (IOException e1) {
      // On a read or write error, the last line read is printed to show where the input failed.
      System.out.println(line);
      e1.printStackTrace();
    }
  }

  /**
   * Writes one row per region of chr: the region ID, then space-separated bin averages; it returns
   * at once when chr has no regions.
   */
  private void calculateBinnedRegionsProfile(PrintWriter pw, String chr, 
      int chrLength,float[] profile, Map<String, GenomicLocation[]> chrToRegions) {

    GenomicLocation[] regions = chrToRegions.get(chr);
    if(regions == null) {
      // no regions on this chromosome, nothing to report
      return;
    }
    System.out.println("Output coverages for "+regions.length+" regions on chr"+chr);
    int rStrand = 1;
    String rID = "";
    StringBuffer out = null;
    double aveProfile = 0;
    int nbin = 0;
    if(profile == null) {
      //  literaly this means we do not have a pile-up file for the chromosome
      System.out.println("Pile-up file does not exist for chromosome: "+chr);
      // Without wig data, each region gets nbin zeros, computed from its unclamped coordinates.
      for(int r = 0; r < regions.length; r++) {
        int rStart = regions[r].getStart();
        int rEnd = regions[r].getEnd();
        nbin = (int)Math.ceil((double)(rEnd-rStart+1)/_bin);
        if(regions[r].getMisc().length > 1) 
          rID = regions[r].getMisc()[1];
        else 
          rID = "";
        out = new StringBuffer(rID);
        for(int k = 0; k < nbin; k++) {
          out.append(" 0");
        }
        out.append("\n");
        if(_doIndividual)
          pw.write(out.toString());
      }
      return;
    }
    
    for(int r = 0; r < regions.length; r++) {
      // Coordinates are clamped to 1..chrLength before the shift to 0-based, so bins stay within a
      // profile array of chrLength entries.
      int rStart = Math.max(1, regions[r].getStart()) -1; // -1 to convert to 0-based
      int rEnd = Math.min(regions[r].getEnd(), chrLength) - 1; // -1 to convert to 0-based
      // Example: region 101..250 with bin 50 gives rStart 100, rEnd 249, 150 positions and 3 bins;
      // bin k sums indices 100+50k through min(249, 149+50k).
      nbin = (int)Math.ceil((double)(rEnd-rStart+1)/_bin);
      if(regions[r].getMisc().length > 0) {
        // Only "-" or "-1" selects the minus strand, as in the per-base method.
        rStrand = (regions[r].getMisc()[0].equals("-") || regions[r].getMisc()[0].equals("-1")) ? -1 : 1;
      } else {
        rStrand = 1;
      } 
      if(regions[r].getMisc().length > 1) 
        rID = regions[r].getMisc()[1];
      else 
        rID = "";
      out = new StringBuffer(rID);
      if(rStrand == 1) {
        for(int k = 0; k < nbin; k++) {
          aveProfile = 0;
          for(int q = rStart + k*_bin; q <= Math.min(rEnd, rStart + (k+1)*_bin - 1); q++ ) {
            aveProfile += profile[q];
          }
          // The sum is divided by the full bin size even for a shorter last bin, so a last bin of
          // 20 positions with bin 50 reports its sum over 50.
          aveProfile = aveProfile/_bin;
          if(!_intOutput) {
            out.append(" ").append(String.valueOf((float)aveProfile));
          } else {
            // Rounding adds 0.5 and truncates, so 2.5 becomes 3 and 2.4 becomes 2.
            out.append(" ").append(String.valueOf((int)(aveProfile+0.5)));
          }
          // Bin k of every region adds into the same total slot, which is why all regions must
          // share one length.
          if(_totalProfile != null) {
            _totalProfile[k] += aveProfile; 
          }
        }
      } else {
        for(int k = 0; k < nbin; k++) {
          aveProfile = 0;
          // On the minus strand, bins are taken from the region end backwards, so bin 0 covers
          // rEnd down to rEnd-_bin+1.
          for(int q = rEnd - k*_bin; q >= Math.max(rStart, rEnd - (k+1)*_bin + 1); q-- ) {
            aveProfile += profile[q];
          }
          aveProfile = aveProfile/_bin;
          if(!_intOutput) {
            out.append(" ").append(String.valueOf((float)aveProfile));
          } else {
            out.append(" ").append(String.valueOf((int)(aveProfile+0.5)));
          }
          if(_totalProfile != null) {
            _totalProfile[k] += aveProfile; 
          }
        }
      }
      out.append("\n");
      if(_doIndividual)
        pw.write(out.toString());
    }
    if(_doIndividual)
      pw.flush();
      
  }

  /**
   * Writes one row per region: the ID and a tab, then one value per base in strand order, with no
   * binning.
   */
  private void calculateRegionsProfile(PrintWriter pw, String chr,int chrLength, float[] profile,
                                       Map<String, GenomicLocation[]> chrToRegions) {
    GenomicLocation[] regions = chrToRegions.get(chr);
    if(regions == null) {
      // no regions on this chromosome, nothing to report
      return;
    }
    System.out.println("Output coverages for "+regions.length+" regions on chr"+chr);
    int rStrand = 1;
    String rID = "";
    String rStrandString = "";
    StringBuffer out = null;
    if(profile == null) {
      //  literaly this means we do not have a pile-up file for the chromosome
      System.out.println("Pile-up file does not exist for chromosome: "+chr);
      for(int r = 0; r < regions.length; r++) {
        int rStart = regions[r].getStart() - 1; // -1 to convert from 1-based contig files to zero based
        int rEnd = regions[r].getEnd() - 1; // -1 to convert to 0-based
        if(regions[r].getMisc().length > 1) 
          rID = regions[r].getMisc()[1].concat("\t");
        else 
          rID = "";
        out = new StringBuffer(rID);
        // Starting at rStart-1 and stopping before rEnd gives rEnd-rStart+1 zeros, the region
        // length: region 11..20 gives indices 9..18, ten zeros.
        for(int p = rStart - 1; p < rEnd; p++) {
          out.append("0 ");
        }
        out.append("\n");
        if(_doIndividual)
          pw.write(out.toString());
      }
      return;
    }
    
    for(int r = 0; r < regions.length; r++) {
      int rStart = regions[r].getStart() - 1; // -1 to convert from 1-based contig files to zero based
      int rEnd = regions[r].getEnd() - 1; // -1 to convert to 0-based
      int rLength = rEnd - rStart + 1;
      // Regions that start before 1 or reach past chrLength are left out entirely rather than
      // clipped.
      if(rStart <0 || rEnd > chrLength) {
        continue;
      }
      if(regions[r].getMisc().length > 0) {
        rStrandString = regions[r].getMisc()[0];
        // Only "-" or "-1" selects the minus strand; any other value, or none, counts as plus.
        rStrand = (!rStrandString.equals("-") && !rStrandString.equals("-1")) ? 1 : -1;
      } else {
        rStrand = 1;
      } 
      if(regions[r].getMisc().length > 1) 
        rID = regions[r].getMisc()[1].concat("\t");
      else 
        rID = "";
      
      out = new StringBuffer(rID);
      if(rStrand == 1) {
        for(int p = 0; p < rLength; p++) {
          // Positions beyond the profile array are left out of the row, so such rows come out
          // shorter than the region.
          if((rStart + p) <= (profile.length - 1)) {
            if(!_intOutput) {
              out.append(String.valueOf(profile[rStart + p])).append(" ");
            } else {
              out.append(String.valueOf((int)(profile[rStart + p]+0.5))).append(" ");
            }
            if(_doTotal) {
              // The total is indexed by the offset p from the region's start (plus strand) or end
              // (minus strand), matching the order of the row.
              _totalProfile[p] += profile[rStart + p];
            }
          }
        }
      } else {
        // Minus-strand regions are written from rEnd down to rStart.
        for(int p = 0; p < rLength; p++) {
          if((rEnd - p) <= (profile.length - 1)) {
            if(!_intOutput) {
              out.append(String.valueOf(profile[rEnd - p])).append(" ");
            } else {
              out.append(String.valueOf((int)(profile[rEnd - p]+0.5))).append(" ");
            }
            if(_doTotal) {
              _totalProfile[p] += profile[rEnd - p];
            }
          }
        }
      }
      
      out.append("\n");
      if(_doIndividual)
        pw.write(out.toString());
    }
    if(_doIndividual)
      pw.flush();
  }

}
