/*
 * Finds overlapping genomic intervals between two location sets and tests how significant the
 * overlap is. Each set is loaded from a file or a database query. execute drives the pipeline: it
 * loads both sets, builds per-chromosome overlap lists with calculateNumberOfOverlaps, writes pair
 * files and per-set reports, and summarizes counts and height statistics into maps. It then
 * repeats the count against randomized copies of one set and stores the resulting p-value into
 * those maps. Settings come from a Properties object, a few command-line options are applied after
 * it, and the later methods read those fields; printOutputResultsToConsole shows the maps that
 * execute fills, so execute must run first.
 */
package src.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import src.model.GenomicLocation;
import src.model.Overlap;
import src.model.Peak;
import src.utils.MiscIO;
import src.utils.Util;

public class OverlapLocator 
{	
	/**
	 * Connection settings passed unchanged to the Util database loaders; they also serve the
	 * optional randomization-limit query.
	 */
	private String server;
	private String port;
	private String user;
	private String passwd;
	
	private String db1;
	private String query1;
	private String db2;
	private String query2;
	
	/**
	 * A value above -1 makes the loaders build a window of this width around each location; -1,
	 * the default, keeps locations as loaded.
	 */
	private int flankWidth1;
	private int flankWidth2;
	private String nameSet1;
	private String nameSet2;
	
	/**
	 * Minimum overlap length for a pair to count; a pair counts even when shorter if Overlap
	 * reports a complete overlap.
	 */
	private int overlap;
	private String outputDirName;
	/**
	 * Zero turns the coverage filter off. A positive value keeps pairs whose chosen peak is
	 * covered at least this fraction; a negative one keeps pairs covered at most its absolute
	 * value.
	 */
	private Float fractionThreshold;
	
	/**
	 * Which set, 1 or 2, is shuffled during randomization; it is also the set whose peaks the
	 * fraction filter judges.
	 */
	private int setToRandomize;
	private String chrToMapFileName;
	
	/**
	 * Number of shuffles run by randomization; it is also the divisor of the p-value.
	 */
	private int numberOfRandomizations;
	/**
	 * How many shuffles pass between progress lines; it is used as a modulus, so it must be
	 * non-zero.
	 */
	private int frequency;
	private String randomizeLimitBedFile;
	private String randomizeLimitQuery;
	/**
	 * Seed for the single Random shared by all shuffles, so one seed always gives the same
	 * sequence of draws from it.
	 */
	private long seed;
	
	/**
	 * Selects which per-set files reportOverlaps writes, using the constants below; it also gates
	 * the statistics columns in formatResultsSet.
	 */
	private int whatToReport;
	private String location_file1;
	private String location_file2;
	
	private static final String SEP = File.separator;
	
	/**
	 * Indices into outputFileNames and also the values of whatToReport; OVERLAP_UNIQUE writes both
	 * the overlap file and the unique file.
	 */
	public static final int TOTAL = 0;
	public static final int OVERLAP = 1;
	public static final int UNIQUE = 2;
	public static final int OVERLAP_UNIQUE = 3;
	
	/**
	 * Result maps keyed by set name; each value maps a statistic name such as "total", "overlap"
	 * or "p-value" to its number. Only execute fills them.
	 */
	private Map<String, Map<String, Double>> totResSet1;
	private Map<String, Map<String, Double>> totResSet2;
	
	/**
	 * File name templates; the X is replaced by the set number, so set 2's unique file is
	 * unique2.dat.
	 */
	private final String[] outputFileNames = {
		"totalX.dat",
		"overlapX.dat",
		"uniqueX.dat",
		"overlapuniqueX.dat"
	};
	
	public OverlapLocator(Properties _configuration) {
		setup_parameters_from_config_file(_configuration);
	}

	/**
	 * Options are applied after the properties so that -1, -2 and -o win over the matching config
	 * keys.
	 */
	public OverlapLocator(OptionSet options, Properties _configuration) {
		setup_parameters_from_config_file(_configuration);
		setup_parameters_from_options(options);
	}

	/**
	 * Runs the whole analysis once and returns 1 on every path, including the early return after a
	 * failed load. Results are left in totResSet1 and totResSet2 for the caller.
	 */
	public int execute() {
		
		String _svnid = "$Id: OverlapLocator.java 112981 2015-08-22 01:21:59Z jsmith $";		
		System.out.println(_svnid);
		
		// Both maps are recreated on each call, so a second run does not mix in earlier results.
		totResSet1 = new HashMap<String, Map<String, Double>>(); 
		totResSet2 = new HashMap<String, Map<String, Double>>(); 
		
		// Chromosome length table, read as tab-separated pairs; it is used for windowing and as
		// the default randomization limits.
		Map<String, String> chrToLength = Util.readMap(chrToMapFileName, "\t");
		
		Map<String, List<GenomicLocation>> peaks1 = null;
		Map<String, List<GenomicLocation>> peaks2 = null;
		
		System.out.println("load set 1");
		// A non-empty location file takes precedence over the database query for the same set.
		if (location_file1 != null && !location_file1.equals("") )
			peaks1 = loadGenomicLocationFromFile(location_file1, flankWidth1, chrToLength);
		else
			peaks1 = loadGenomicLocationFromDB(server, port, user, passwd, db1, query1, flankWidth1, chrToLength);
		
		System.out.println("load set 2");
		if (location_file2 != null && !location_file2.equals("") )
			peaks2 = loadGenomicLocationFromFile(location_file2, flankWidth2, chrToLength);
		else
			peaks2 = loadGenomicLocationFromDB(server, port, user, passwd, db2, query2, flankWidth2, chrToLength);
	
		// A null set comes from a failed database load, and the method returns before any file is
		// written.
		if(peaks1 == null || peaks2 == null)
			return 1;
		
		// These real overlaps are reused by every report below and serve as the reference count in
		// every shuffle.
		Map<String, List<Overlap>> totalOverlaps = calculateNumberOfOverlaps(peaks1, peaks2, overlap, fractionThreshold, setToRandomize);
		printBothIdAndWindowsWidth(totalOverlaps, outputDirName);
		reportOverlaps(1, peaks1, totalOverlaps, outputDirName);
		reportOverlaps(2, peaks2, totalOverlaps, outputDirName);
		
		// Both summaries read the same overlap lists, each taking its own side of every pair.
		Map<String, Double> res1 = summarizeResults(1, peaks1, totalOverlaps);
		Map<String, Double> res2 = summarizeResults(2, peaks2, totalOverlaps);
		
		// The maps stored here are the same objects that later receive "p-value", so the value
		// added below also appears in totResSet1 and totResSet2.
		totResSet1.put(nameSet1, res1);
		totResSet2.put(nameSet2, res2);
		
		// Randomization limits default to whole chromosomes. A BED file replaces them, and a
		// query, when given, replaces either, so the query wins if both are set.
		Map<String, List<GenomicLocation>> limitRandom = Util.getGenomicLoactionFromChrLength(chrToLength);
		System.out.println("Read " + limitRandom.size() + " randomization limits");
		
		if (randomizeLimitBedFile != null && !randomizeLimitBedFile.equals("") )
			limitRandom = Util.load_bed_from_file(randomizeLimitBedFile);

		if (randomizeLimitQuery != null && !randomizeLimitQuery.equals("") )  
			try {
				limitRandom = Util.getChrToGenomicLocation(server, port, user, passwd, randomizeLimitQuery);
			} catch (SQLException e) {
				// When the query fails, the limits chosen before it stay in use.
				e.printStackTrace();
			}
		
		try {
			// Randomization output goes to a "random" subdirectory, created if missing.
			File outputDir = new File(outputDirName + "/" + "random");
			
			if(!outputDir.exists())
				outputDir.mkdirs();
			
			PrintWriter pw =
				new PrintWriter(
					outputDirName + "/" + "random" + "/randomization.out");
			
			double pValue = randomization(
					pw, peaks1, peaks2, limitRandom, totalOverlaps);
			
			System.out.println("p-value="+pValue);
			pw.write("p-value="+pValue+"\n");
			pw.close();
			
			// Only the randomized set gets the computed p-value; the other set gets positive
			// infinity, which marks it as not tested.
			if (setToRandomize == 1) 
					res1.put("p-value", pValue);
			else 
					res1.put("p-value", Double.POSITIVE_INFINITY);
						
			if (setToRandomize == 2) 
					res2.put("p-value", pValue);
			else 
					res2.put("p-value", Double.POSITIVE_INFINITY); 
			
		} catch (IOException e) {
			// An I/O failure here leaves the "p-value" entry absent from both maps.
			e.printStackTrace();
		}
		return 1;
	}
	
	/**
	 * Missing keys fall back to the defaults shown. A present but malformed number makes the parse
	 * call throw NumberFormatException out of the constructor.
	 */
	private void setup_parameters_from_config_file(Properties _configuration) {
		server = _configuration.getProperty("server");
		port= _configuration.getProperty("port");
		user = _configuration.getProperty("user");
		passwd = _configuration.getProperty("passwd");
		
		db1 = _configuration.getProperty("db1", "");
		query1 = _configuration.getProperty("query1", "");
		db2 = _configuration.getProperty("db2","");
		query2 = _configuration.getProperty("query2", "");
		
		flankWidth1 = Integer.parseInt(_configuration.getProperty("flank_width1", "-1"));
		flankWidth2 = Integer.parseInt(_configuration.getProperty("flank_width2", "-1"));
		
		nameSet1 = _configuration.getProperty("name1", "Unname Set");
		nameSet2 = _configuration.getProperty("name2", "Unname Set");
		
		location_file1 = _configuration.getProperty("location_file1","");
		location_file2 = _configuration.getProperty("location_file2", "");
		
		chrToMapFileName = _configuration.getProperty("chrToMapFileName", "");
		
		overlap = Integer.parseInt(_configuration.getProperty("overlap", "1"));
		outputDirName = _configuration.getProperty("outputDirName");
		
		fractionThreshold = Float.parseFloat(_configuration.getProperty("fractionOverlap", "0.0"));
		setToRandomize = Integer.parseInt(_configuration.getProperty("setToRandomize", "1"));
		
		numberOfRandomizations = Integer.parseInt(_configuration.getProperty("numberOfRandomizations", "0"));
		randomizeLimitBedFile = _configuration.getProperty("randomizeLimitBedFile");
		randomizeLimitQuery = _configuration.getProperty("randomizeLimitQuery");
		frequency = Integer.parseInt(_configuration.getProperty("frequency", "10"));
		seed = Long.parseLong(_configuration.getProperty("seed", "1"));
		whatToReport = Integer.parseInt(_configuration.getProperty("whatToReport", "0"));
	}
	
	/**
	 * Each option replaces its field only when it was given with an argument.
	 */
	private void setup_parameters_from_options(OptionSet options) {
		if (options.hasArgument("1"))
			location_file1 = (String)options.valueOf("1");
		if (options.hasArgument("2"))
			location_file2 = (String)options.valueOf("2");
		if (options.hasArgument("o"))
			outputDirName = (String)options.valueOf("o");
	}

	/**
	 * Prints each result map as a table, then one tab-separated line: both flank widths, the
	 * minimum overlap, and the "overlap" count of every entry in set 1 and then set 2, in the
	 * maps' key order.
	 */
	public void printOutputResultsToConsole(
		Map<String, Map<String, Double>> totResSet1,
		Map<String, Map<String, Double>> totResSet2) {
		
		System.out.println("----------Set 1----------");
		System.out.print(formatSetsOfResultsSet(totResSet1));
		System.out.println("----------Set 2----------");
		System.out.println(formatSetsOfResultsSet(totResSet2));
		System.out.println("---------------------------------------");
		System.out.print(flankWidth1+"\t"+flankWidth2+"\t"+overlap+"\t");
		Iterator<String> it = totResSet1.keySet().iterator();
		while (it.hasNext()) {
			String s = it.next();
			System.out.print(totResSet1.get(s).get("overlap")+"\t");
		}
		Iterator<String> it1 = totResSet2.keySet().iterator();
		while (it1.hasNext()) {
			String s = it1.next();
			System.out.print(totResSet2.get(s).get("overlap")+"\t");
		}
		System.out.print("\n");		
	}
	
	/**
	 * With flankWidth above -1, windows are built around each location. When the query fails, the
	 * query text and stack trace are printed and null is returned, which execute treats as a
	 * reason to stop.
	 */
	public Map<String, List<GenomicLocation>> loadGenomicLocationFromDB(
		String server, String port, String user, String passwd, String db, String query, int flankWidth, Map<String, String> chrToLength) {

		Map<String, List<GenomicLocation>> peaks = null;
		try {
			if (flankWidth > -1) {
				peaks = Util.getChrToPeaksWithWindowFlank(server, port, user, passwd, db, query, flankWidth, chrToLength);
			} else {
				peaks = Util.getChrToPeaks(server, port, user, passwd, db, query);
			}
			return peaks;
		} catch (SQLException e) {
			System.err.println(query);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Flanking is checked before file type, so with flankWidth above -1 even a .bed file goes
	 * through the windowed peak loader. The extension check ignores case.
	 */
	public Map<String, List<GenomicLocation>> loadGenomicLocationFromFile(String location_file, int flankWidth, Map<String, String> chrToLength) {

		Map<String, List<GenomicLocation>> peaks = null;
		if (flankWidth > -1) {
			peaks = Util.load_peak_from_file_with_window_flank(location_file, flankWidth, chrToLength);
		} else if (location_file.toLowerCase().endsWith(".bed")) {
			peaks = Util.load_bed_from_file(location_file);
		} else {
			peaks = Util.load_peak_from_file(location_file);
		}
		return peaks;
	}

	/**
	 * Entry point: reads properties from the arguments, runs the analysis, prints the results and,
	 * by default, copies the config file into the output directory.
	 */
	public static void main(String[] args) {
		
		Properties prop = MiscIO.readProperties(args);
		
		// -1, -2 and -o override location_file1, location_file2 and outputDirName.
		OptionSet options = new OptionParser("1:2:o:").parse(args);
		OverlapLocator peakLocator = new OverlapLocator(options, prop);
		
		peakLocator.execute();
		peakLocator.printOutputResultsToConsole(
			peakLocator.getTotResSet1(),peakLocator.getTotResSet2());
		
		// Copying stays on when copyPropFile is absent; a value other than "true", with case
		// ignored, turns it off.
		if(Boolean.parseBoolean(prop.getProperty("copyPropFile", "true")) ) {
			
			String configFile = MiscIO.findPropertiesFileInArg(args);
			
			String outputDirName = peakLocator.outputDirName;
			File conf;
			try {
				conf = new File(configFile);
				File outConf = new File(outputDirName+SEP+conf.getName());
				MiscIO.copyFile(conf, outConf);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Empirical test. Each shuffle places the chosen set at random within the limits in
	 * chrToLength and recomputes overlaps against the fixed set. A shuffle is a hit when its
	 * number of distinct overlapped peaks in the shuffled set reaches the real number. The result
	 * is max(count, 0.5) / numberOfRandomizations: 1000 shuffles with 12 hits give 0.012, and 0
	 * hits give 0.0005 rather than zero. With zero shuffles the division gives positive infinity.
	 */
	public double randomization(PrintWriter pw, 
			Map<String, List<GenomicLocation>> peaks1, 
			Map<String, List<GenomicLocation>> peaks2,
			Map<String, List<GenomicLocation>> chrToLength,
			Map<String, List<Overlap>> totalOverlaps) throws IOException {
		
		System.out.println("Randomizing");
			
		Random r = new Random(seed);
			
		int count = 0;
		// setNotToRandomize stays 0 when setToRandomize is neither 1 nor 2, and
		// countNumberOfOverlap then reads the second peak of each pair.
		int setNotToRandomize = 0;
		if(setToRandomize == 1)
			setNotToRandomize = 2;
		if(setToRandomize == 2)
			setNotToRandomize = 1;
		
		// Running sums of counts and squared counts for both sets give the mean and standard
		// deviation without keeping each value.
		double meanRandomCount = 0;
		double meanRandomCount2 = 0;
		double meanRandomCountSecond = 0;
		double meanRandomCount2Second = 0;
		
		Map<String, List<GenomicLocation>> peakToRandomized = peaks1;
		Map<String, List<GenomicLocation>> peakNotToRandomized = peaks2;
		Map<String, List<GenomicLocation>> peaksToCompare1 = null;
		
		if(setToRandomize != 1) {
			peakToRandomized = peaks2;
			peakNotToRandomized = peaks1;
		}
		
		for (int i=0; i<numberOfRandomizations; i++) {
			
			Map<String, List<GenomicLocation>> RandomizedPeak = 
					Util.randomizePeaks(peakToRandomized, chrToLength, r);

			peaksToCompare1 = RandomizedPeak;
			// Set 1 goes first whichever set is randomized, so getPeak1() and getPeak2() name the
			// same sets as in the real overlaps.
			Map<String, List<Overlap>> randomTotalOverlaps = setToRandomize == 1 ?
				calculateNumberOfOverlaps(RandomizedPeak, peakNotToRandomized, overlap, fractionThreshold, setToRandomize) :
				calculateNumberOfOverlaps(peakNotToRandomized, RandomizedPeak, overlap, fractionThreshold, setToRandomize);

			int nbRndOverlap = countNumberOfOverlap(setToRandomize, randomTotalOverlaps);
			int nbTotOverlap  = countNumberOfOverlap(setToRandomize, totalOverlaps);
			meanRandomCount += nbRndOverlap;
			meanRandomCount2 += (double)nbRndOverlap*nbRndOverlap;
			// Ties count as hits, so the test asks for at least as many overlaps as the real data.
			if (nbRndOverlap >= nbTotOverlap)
				count++;
			
			// second part of test
			nbRndOverlap = countNumberOfOverlap(setNotToRandomize, randomTotalOverlaps);
			nbTotOverlap  = countNumberOfOverlap(setNotToRandomize, totalOverlaps);

			meanRandomCountSecond += nbRndOverlap;
			meanRandomCount2Second += (double)nbRndOverlap*nbRndOverlap;
			
			// A line is written every frequency shuffles and after the last one; with frequency 10
			// and 25 shuffles, lines appear at 10, 20 and 25.
			if ((i+1)%frequency == 0 || i+1 == numberOfRandomizations) {
				double m = meanRandomCount/(i+1);
				double v2 = meanRandomCount2/(i+1);
				double mSecond = meanRandomCountSecond/(i+1);
				double v2Second = meanRandomCount2Second/(i+1);

				// The deviation is sqrt(E[x^2] - mean^2): counts 3 and 5 give mean 4, E[x^2] 17
				// and deviation 1. The max with 0 keeps rounding from putting a tiny negative
				// under the root. Columns: shuffles done, hits so far, then mean and deviation for
				// the randomized set, then for the fixed set.
				String output = (i+1)+"\t"+count+"\t"+m+"\t"+
								Math.sqrt(Math.max(0.0,v2-m*m))+"\t"+
								mSecond+"\t"+Math.sqrt(Math.max(0.0,v2Second-mSecond*mSecond));
				System.out.println(">>>"+output);

				pw.write(output+"\n");
				
			}
		}
		double pValue = Math.max(count,0.5)/numberOfRandomizations;
		return pValue;
	}

	/**
	 * One row per named result: the name and its total, then the columns from formatResultsSet.
	 * The number formats follow the default locale.
	 */
	public String formatSetsOfResultsSet(Map<String, Map<String, Double>> totResSet) {
		StringBuffer buff = new StringBuffer();
		NumberFormat intFormat = NumberFormat.getIntegerInstance();
		buff.append("Set Name (total)\toverlap (prop)\tp-value\tmin\tmax\tmedian\tavg\n");
		Iterator<String> iterKey = totResSet.keySet().iterator();
		while (iterKey.hasNext()) {
			String repeat_type = iterKey.next();
			Map<String, Double> res = totResSet.get(repeat_type);
			buff.append(repeat_type);
			buff.append(" ("+intFormat.format(res.get("total"))+")"+"\t");
			buff.append(formatResultsSet(res)+"\n");
		}

		return buff.toString();
	}
	
	/**
	 * Formats one result map as the tab-separated columns after the name: overlap count and share,
	 * p-value, then the min, max, median and average height of overlapped peaks.
	 */
	private String formatResultsSet(Map<String, Double> res) {
		NumberFormat intFormat = NumberFormat.getIntegerInstance();
		NumberFormat percentFormat = NumberFormat.getPercentInstance();
		NumberFormat floatFormat = NumberFormat.getInstance();
		String separator = "\t";
		floatFormat.setMaximumFractionDigits(3);
		floatFormat.setMinimumFractionDigits(1);
		percentFormat.setMinimumFractionDigits(1);
		
		StringBuffer buff = new StringBuffer();
		
		// Overlap count with its share of the total; 25 of 200 prints "25 (12.5%)".
		buff.append(intFormat.format(res.get("overlap"))+" (");
		buff.append(percentFormat.format(((res.get("overlap").doubleValue())/res.get("total").doubleValue()))+")"+separator);
				
		// Statistics appear only when some peak overlapped and the report mode includes overlaps;
		// otherwise five dashes keep the column count in line with the header. The lookups rely on
		// summarizeResults storing minOv and the rest whenever overlap is above zero, and on
		// execute adding "p-value".
		if(res.get("overlap").doubleValue() > 0 && (whatToReport == OVERLAP ||
						whatToReport == OVERLAP_UNIQUE)) {
			
			buff.append(floatFormat.format(res.get("p-value"))+separator);
			
			buff.append(floatFormat.format(res.get("minOv"))+separator);

			buff.append(floatFormat.format(res.get("maxOv"))+separator);
			
			buff.append(floatFormat.format(res.get("medianOv"))+separator);
			
			buff.append(floatFormat.format(res.get("avgOv")));
		} else {
			buff.append("-\t-\t-\t-\t-");
		}
	
		if (res.get("unique").doubleValue() > 0 && whatToReport != UNIQUE) {
			
		}
		
		return buff.toString();
	}

	/**
	 * Dispatches on whatToReport; any other value writes nothing. I/O errors are printed, not
	 * passed to the caller.
	 */
	public void reportOverlaps(
		int setNumber, 
		Map<String, List<GenomicLocation>> peaks,
		Map<String, List<Overlap>> overlaps,
		String outputDirName) {
			
		try {
			switch (whatToReport ) {
			case TOTAL: writeTotalToFile(setNumber, peaks, outputDirName); break;
			case OVERLAP: writeOverlapToFile(setNumber, peaks, overlaps, outputDirName); break;
			case UNIQUE: writeUniqueToFile(setNumber, peaks, overlaps, outputDirName); break;
			case OVERLAP_UNIQUE: 
				writeOverlapToFile(setNumber, peaks, overlaps, outputDirName); 
				writeUniqueToFile(setNumber, peaks, overlaps, outputDirName);
				break;
			default:
				break;
			};
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the statistics map for one set: "setNum", "total", "overlap" (distinct overlapped
	 * peaks) and "unique" (peaks in no kept pair). It adds min, max, median and avg of heights
	 * with the suffixes To, Ov and Un. Heights come only from Peak instances, so plain locations
	 * count toward the totals but not toward the statistics.
	 */
	public Map<String, Double> summarizeResults(int setNumber, Map<String, List<GenomicLocation>> peaks,
			Map<String, List<Overlap>> overlaps) {
		System.out.println("peak set no: "+setNumber);
		
		Map<String,Double> results = new HashMap<String,Double>();
		results.put("setNum", (double)setNumber);

		// compute average 
		ArrayList<Float> forMedianTo = new ArrayList<Float>();
		ArrayList<Float> forMedianOv = new ArrayList<Float>();
		ArrayList<Float> forMedianUn = new ArrayList<Float>();
		
		float minOv = Float.MAX_VALUE, minUn = Float.MAX_VALUE, minTo = Float.MAX_VALUE;
		float maxOv = Float.MIN_VALUE, maxUn = Float.MIN_VALUE, maxTo = Float.MIN_VALUE;
		float total_heightOv = 0, total_heightUn = 0, total_heightTo = 0;
		double medianOv = 0, medianUn = 0, medianTo = 0;
		int total = 0;
		List<GenomicLocation> uniquePeaks = new ArrayList<GenomicLocation>();
		Map<Integer,GenomicLocation> overlappedPeaks = new HashMap<Integer,GenomicLocation>();
		
		// First pass: every location starts as unique and adds its height to the totals.
		Iterator<String> it = peaks.keySet().iterator();
		while (it.hasNext()) {
			String chr = it.next();
			Iterator<GenomicLocation> it2 = peaks.get(chr).iterator();
			while (it2.hasNext()) {
				GenomicLocation peak = it2.next();
				if (peak instanceof Peak) {
					Peak p = (Peak)peak;
					if (p.getHeight() < minTo) minTo = p.getHeight();
					if (p.getHeight() > maxTo) maxTo = p.getHeight();
					total_heightTo += p.getHeight();
					forMedianTo.add(p.getHeight());
				}
				uniquePeaks.add(peak);
			}
			total += peaks.get(chr).size();
		}
		
		// Second pass takes this set's side of each pair.
		Iterator<String> it1 = overlaps.keySet().iterator();
		while (it1.hasNext()) {
			String chr = it1.next();
			Iterator<Overlap> it2 = overlaps.get(chr).iterator();
			while (it2.hasNext()) {
				Overlap ov = it2.next();
				GenomicLocation peak = null;
				if (setNumber == 1)
					peak = ov.getPeak1();
				else
					peak = ov.getPeak2();
				
				// Overlapped peaks are deduplicated by id, so a peak in several pairs counts once.
				// The first time it is seen, it also leaves the unique list, which List.remove
				// matches with equals.
				if (overlappedPeaks.get(peak.getId()) == null) {
					overlappedPeaks.put(peak.getId(), peak);
					uniquePeaks.remove(peak);
					
					if (peak instanceof Peak) {
						Peak p = (Peak)peak;

						if (p.getHeight() < minOv) minOv = p.getHeight();
						if (p.getHeight() > maxOv) maxOv = p.getHeight();
						total_heightOv += p.getHeight();
						forMedianOv.add(p.getHeight());
					}
				}
			}
		}
			
		// Third pass gathers the heights of the peaks still left unique.
		Iterator<GenomicLocation> it2 = uniquePeaks.iterator();
		while (it2.hasNext()) {
			GenomicLocation peak = it2.next();
			if (peak instanceof Peak) {
				Peak p = (Peak)peak;
				if (p.getHeight() < minUn) minUn = p.getHeight();
				if (p.getHeight() > maxUn) maxUn = p.getHeight();
				total_heightUn += p.getHeight();
				forMedianUn.add(p.getHeight());
			}
		}
		results.put("total", (double)total);
		results.put("overlap", (double)overlappedPeaks.size());
		results.put("unique", (double)uniquePeaks.size());

		setResultsForReport(results, total, total_heightTo, minTo, maxTo, forMedianTo, "To");
		
		setResultsForReport(results, overlappedPeaks.size(), total_heightOv, minOv, maxOv, forMedianOv, "Ov");
		
		setResultsForReport(results, uniquePeaks.size(), total_heightUn, minUn, maxUn, forMedianUn, "Un");
		
		return results;
	}

	/**
	 * Writes overlapX.dat with one line per overlapped peak of this set: id, chromosome, start and
	 * end, plus height and max position for Peak instances. Then come the fraction of the peak
	 * covered by its partners and any misc fields. Lines follow HashMap iteration order, not
	 * position.
	 */
	private void writeOverlapToFile(
			int setNumber, 
			Map<String, List<GenomicLocation>> peaks, 
			Map<String, List<Overlap>> overlaps,
			String outputDirName) throws FileNotFoundException, IOException {
		
		File outputDir = new File(outputDirName);
		
		if(!outputDir.exists())
			outputDir.mkdirs();

		String temp = outputFileNames[OVERLAP].replaceAll("X", String.valueOf(setNumber));
		String outputFileName = outputDirName.concat(SEP).concat(temp);
		
		PrintWriter pw = new PrintWriter(
				new FileWriter(outputFileName));
		System.out.println("Writing overlap for set no: "+setNumber);
		int total_heightOv = 0, total_heightUn = 0;
		Map<GenomicLocation, List<Overlap>> overlappedPeaks = new HashMap<GenomicLocation, List<Overlap>>();
		Iterator<String> it1 = overlaps.keySet().iterator();
		while (it1.hasNext()) {
			String chr = it1.next();
			Iterator<Overlap> it2 = overlaps.get(chr).iterator();
			while (it2.hasNext()) {
				Overlap ov = it2.next();
				GenomicLocation peak = null;
				if (setNumber == 1)
					peak = ov.getPeak1();
				else
					peak = ov.getPeak2();
				
				// Every pair is collected per peak, so the covered length merges partners that
				// overlap each other instead of summing them.
				List<Overlap> overlap = overlappedPeaks.get(peak);
				if (overlap == null) {
					overlap = new ArrayList<Overlap>();
					overlappedPeaks.put(peak, overlap);
				}
				overlap.add(ov);
			}
		}
		
		Iterator<GenomicLocation> it = overlappedPeaks.keySet().iterator();
		while (it.hasNext()) {
			GenomicLocation peak = it.next();
			List<Overlap> listOverlaps = overlappedPeaks.get(peak);
			int lengthOverlap = calculateOverlapLengthForPeak(peak, listOverlaps);
			// Length includes both ends: start 100 and end 199 give 100, so 40 covered positions
			// give 0.4.
			double proportion = (double)lengthOverlap / (peak.getEnd() - peak.getStart() + 1);
			
			if(peak instanceof Peak) {
				int maxPos = ((Peak)peak).getMaxPos();
				float height = ((Peak)peak).getHeight();

				pw.write(peak.getId()+"\t"+peak.getChr()+"\t"+peak.getStart()+"\t"+peak.getEnd()+"\t"+
						 height+"\t"+maxPos+"\t"+proportion);
			} else {
				pw.write(peak.getId()+"\t"+peak.getChr()+"\t"+peak.getStart()+"\t"+peak.getEnd()+"\t"+
						 proportion);
			}
			
			String[] misc = peak.getMisc();
			if (misc != null)
				for (int i = 0; i < misc.length; i++)
					pw.write("\t"+misc[i]);

			pw.write("\n");
		}
		pw.close();
	}

	/**
	 * Returns how many positions of peak are covered by the union of its partners, clipped to the
	 * peak. Partners are sorted by start and merged; each gap closes a run and adds its length.
	 * For peak 100-200 with partners 90-120, 110-130 and 150-250, the runs are 100-130 (31) and
	 * 150-200 (51), for a total of 82. A single pair uses its own getOverlapLength. Throws if the
	 * list is empty or a pair does not contain peak.
	 */
	private int calculateOverlapLengthForPeak(GenomicLocation peak, List<Overlap> listOverlaps) {
		int lengthOverlap = 0;
		
		if(listOverlaps.size() == 0)
			throw new IllegalArgumentException("No Overlap for this peak");
		
		if(listOverlaps.size() > 1) {
			Comparator<GenomicLocation> peakStartPosComparator = new Comparator<GenomicLocation>() {
				public int compare(GenomicLocation p1, GenomicLocation p2) {
					return p1.getStart()-p2.getStart();
				}
			};
			
			GenomicLocation[] arrayPeak2 = new GenomicLocation[listOverlaps.size()];
			int i = 0;
			Iterator<Overlap> it2 = listOverlaps.iterator();
			while (it2.hasNext()) {
				Overlap ov = it2.next();
				GenomicLocation peak2 = null;
				// The partner is whichever side of the pair is not peak, so the same method serves
				// both sets.
				if(ov.getPeak1().equals(peak))
					peak2 = ov.getPeak2();
				else {
					if(ov.getPeak2().equals(peak))
						peak2 = ov.getPeak1();
					else
						throw  new IllegalArgumentException("Overlap "+ov.getPeak1().getId()+"-"+ov.getPeak2().getId()+" does not contain peak "+peak.getId());
				}
				arrayPeak2[i] = peak2;
				i++;
			}
			Arrays.sort(arrayPeak2, peakStartPosComparator);
			
			// The first run starts at the later of the peak start and the first partner's start.
			int start = peak.getStart();
			if (start < arrayPeak2[0].getStart())
				start = arrayPeak2[0].getStart();
				
			int end = arrayPeak2[0].getEnd();
			for(int j=1; j<arrayPeak2.length; j++) {
				if(arrayPeak2[j].getStart() <= end) {
					if(end < arrayPeak2[j].getEnd())
							end = arrayPeak2[j].getEnd();
				} else {
					// Once the merged run reaches the peak end, later partners cannot add
					// coverage, so the scan stops.
					if (end >= peak.getEnd())
						break;
					lengthOverlap += (end-start+1);
					start = arrayPeak2[j].getStart();
					end = arrayPeak2[j].getEnd();
				}
			}
			// Only the final run needs clipping: each earlier run ended before a partner that
			// still starts inside the peak.
			if (end > peak.getEnd()) end = peak.getEnd();
			lengthOverlap += (end-start+1);
		} else 
			lengthOverlap = listOverlaps.get(0).getOverlapLength();
		return lengthOverlap;
	}

	/**
	 * Writes OverlapPeakID.dat with the ids of both peaks of every kept pair, tab-separated, one
	 * pair per line.
	 */
	private void writeOverlapPeakIDToFile(
			Map<String, List<Overlap>> overlaps,
			String outputDirName) throws FileNotFoundException, IOException {
		
		File outputDir = new File(outputDirName);
		
		if(!outputDir.exists())
			outputDir.mkdirs();

		String temp = "OverlapPeakID.dat";
		String outputFileName = outputDirName.concat(SEP).concat(temp);
		
		PrintWriter pw = new PrintWriter(
				new FileWriter(outputFileName));
		System.out.println("Writing overlap peakID ");
		int total_heightOv = 0, total_heightUn = 0;
		List<Overlap> allOverlaps = new ArrayList<Overlap>();
		Iterator<String> it1 = overlaps.keySet().iterator();
		while (it1.hasNext()) {
			String chr = it1.next();
			Iterator<Overlap> it2 = overlaps.get(chr).iterator();
			while (it2.hasNext()) {
				Overlap ov = it2.next();
				
				pw.write(ov.getPeak1().getId()+"\t"+ov.getPeak2().getId()+"\n");
			}
		}
		
		pw.close();
	}
	
	/**
	 * Writes totalX.dat with every location of the set, in the overlap file's columns but without
	 * the fraction; the chromosome comes from the map key.
	 */
	private void writeTotalToFile(
			int setNumber, 
			Map<String, List<GenomicLocation>> peaks,
			String outputDirName) 
		throws FileNotFoundException, IOException {
		
		File outputDir = new File(outputDirName);
		
		if(!outputDir.exists())
			outputDir.mkdirs();

		String temp = outputFileNames[TOTAL].replaceAll("X", String.valueOf(setNumber));
		String outputFileName = outputDirName.concat(SEP).concat(temp);
		PrintWriter pw = new PrintWriter(
				new FileWriter(outputFileName));
		System.out.println("Writing Total for set no: "+setNumber);
		List<GenomicLocation> uniquePeaks = new ArrayList<GenomicLocation>();
		Iterator<String> it = peaks.keySet().iterator();
		while (it.hasNext()) {
			String chr = it.next();
			Iterator<GenomicLocation> it2 = peaks.get(chr).iterator();
			while (it2.hasNext()) {
				GenomicLocation peak = it2.next();
				
				if(peak instanceof Peak) {
					int maxPos = ((Peak)peak).getMaxPos();
					float height = ((Peak)peak).getHeight();
	
					pw.write(peak.getId()+"\t"+chr+"\t"+peak.getStart()+"\t"+peak.getEnd()+"\t"+
							 height+"\t"+maxPos);
				} else {
					pw.write(peak.getId()+"\t"+chr+"\t"+peak.getStart()+"\t"+peak.getEnd());
				}
					
				String[] misc = peak.getMisc();
				if (misc != null)
					for (int i = 0; i < misc.length; i++)
						pw.write("\t"+misc[i]);

				pw.write("\n");
			}
		}
		pw.close();
	}

	/**
	 * Writes uniqueX.dat: the locations of this set that appear in no kept pair, in the same
	 * columns as totalX.dat.
	 */
	private void writeUniqueToFile(
			int setNumber, 
			Map<String, List<GenomicLocation>> peaks, 
			Map<String, List<Overlap>> overlaps,
			String outputDirName) 
		throws FileNotFoundException, IOException {
		
		File outputDir = new File(outputDirName);
		
		if(!outputDir.exists())
			outputDir.mkdirs();

		String temp = outputFileNames[UNIQUE].replaceAll("X", String.valueOf(setNumber));
		String outputFileName = outputDirName.concat(SEP).concat(temp);
		PrintWriter pw = new PrintWriter(
				new FileWriter(outputFileName));
		System.out.println("Writing unique for set no: "+setNumber);
		List<GenomicLocation> uniquePeaks = new ArrayList<GenomicLocation>();
		Iterator<String> it = peaks.keySet().iterator();
		while (it.hasNext()) {
			String chr = it.next();
			uniquePeaks.addAll(peaks.get(chr));
		}
		Iterator<String> it1 = overlaps.keySet().iterator();
		while (it1.hasNext()) {
			String chr = it1.next();
			Iterator<Overlap> it2 = overlaps.get(chr).iterator();
			while (it2.hasNext()) {
				Overlap ov = it2.next();
				GenomicLocation peak = null;
				if (setNumber == 1)
					peak = ov.getPeak1();
				else
					peak = ov.getPeak2();
				
				// Each call removes one equal entry; a peak in several pairs leaves on its first
				// pair, and later calls remove nothing unless the list held duplicates.
				uniquePeaks.remove(peak);
			}
		}
		Iterator<GenomicLocation> it2 = uniquePeaks.iterator();
		while (it2.hasNext()) {
			GenomicLocation peak = it2.next();
			if (peak instanceof Peak) {
				int maxPos = ((Peak)peak).getMaxPos();
				float height = ((Peak)peak).getHeight();

				pw.write(peak.getId()+"\t"+peak.getChr()+"\t"+peak.getStart()+"\t"+peak.getEnd()+"\t"+
						 height+"\t"+maxPos);
			} else {
				pw.write(peak.getId()+"\t"+peak.getChr()+"\t"+peak.getStart()+"\t"+peak.getEnd());
			}
			String[] misc = peak.getMisc();
			if (misc != null)
				for (int i = 0; i < misc.length; i++)
					pw.write("\t"+misc[i]);

			pw.write("\n");
		}
		pw.close();
	}

	/**
	 * Stores min, max, median and avg under the suffix only when the category is non-empty; an
	 * empty category prints "No overlap" and leaves those keys absent. The average divides by the
	 * number of heights gathered, which excludes non-Peak locations.
	 */
	private void setResultsForReport(Map<String, Double> results, int collectionSize, float total_height, float min, float max, ArrayList<Float> forMedian,
			String suffix) {
		if (collectionSize == 0) {
			System.out.println("No overlap");
		}else {	
			double avg = (double)total_height / forMedian.size();
			double median = calcMedian(forMedian.toArray(new Float[forMedian.size()]));
			results.put("min"+suffix, (double)min);
			results.put("max"+suffix, (double)max);
			results.put("median"+suffix, median);
			results.put("avg"+suffix, avg);
		}
	}
	
	/**
	 * Sorts the array in place. Returns 0 for an empty array and the mean of the two middle values
	 * for an even count: 1, 3, 5, 7 gives 4.0.
	 */
	private double calcMedian(Float[] array) {
		int count = array.length;
		double median = 0;
		Arrays.sort(array);
		if(count == 0)
			median = 0;
		else if(count == 1)
			median = array[0];
		else if(count%2 == 0)
			median = (array[count/2-1] + array[count/2])/2.0;
		else
			median = array[count/2];
		return median;
	}

	/**
	 * Prints what share of each full set the selected subsets make up, first by count and then by
	 * summed length, followed by both selected counts.
	 */
	private void peakProperties(Map<String, List<GenomicLocation>> peaks1,
			Map<String, List<GenomicLocation>> peaks2,
			Map<String, List<GenomicLocation>> selectedPeaks1,
			Map<String, List<GenomicLocation>> selectedPeaks2) {

		int numberOfPeaks1 = countNumberOfPeaks(peaks1);
		int numberOfPeaks2 = countNumberOfPeaks(peaks2);
		int numberOfSelectedPeaks1 = countNumberOfPeaks(selectedPeaks1);
		int numberOfSelectedPeaks2 = countNumberOfPeaks(selectedPeaks2);
		System.out.println("Percent of total peaks 1: " +
				(double)numberOfSelectedPeaks1/numberOfPeaks1);
		System.out.println("Percent of total peaks 2: " +
				(double)numberOfSelectedPeaks2/numberOfPeaks2);
		
		Map<String, Long> totalPeakLength1 = calculateTotalPeakLength(peaks1);
		Map<String, Long> totalPeakLength2 = calculateTotalPeakLength(peaks2);
		Map<String, Long> sTotalPeakLength1 = calculateTotalPeakLength(selectedPeaks1);
		Map<String, Long> sTotalPeakLength2 = calculateTotalPeakLength(selectedPeaks2);
		
		System.out.println((double)sTotalPeakLength1.get("all").longValue()/totalPeakLength1.get("all").longValue());
		System.out.println((double)sTotalPeakLength2.get("all").longValue()/totalPeakLength2.get("all").longValue());
	
		System.out.println(numberOfSelectedPeaks1+"\t"+numberOfSelectedPeaks2);
	}

	/**
	 * Returns, per chromosome, the pairs of set-1 and set-2 locations that intersect and pass the
	 * length test, with set 1 always as getPeak1. Chromosomes missing from set 2 are skipped, and
	 * a chromosome with no kept pair gets no key. When fractionThreshold is non-zero, pairs are
	 * then filtered by how much of setThreshold's peak is covered.
	 */
	public Map<String, List<Overlap>> calculateNumberOfOverlaps(
			Map<String, List<GenomicLocation>> selectedPeaks1, 
			Map<String, List<GenomicLocation>> selectedPeaks2,
			int overlap, float fractionThreshold, int setThreshold) {

		Map<String, List<Overlap>> totalOverlap = new HashMap<String, List<Overlap>>();

		//sort the peaks
		Map<String, List<GenomicLocation>> sortedPeaks1 = sortPeak(selectedPeaks1);
		Map<String, List<GenomicLocation>> sortedPeaks2 = sortPeak(selectedPeaks2);

		int check_m = 0;
		Iterator<String> it = sortedPeaks1.keySet().iterator();
		while (it.hasNext()) {
			check_m++;
			String chr =  it.next();

			List<GenomicLocation> locations1 = sortedPeaks1.get(chr);
			List<GenomicLocation> locations2 = sortedPeaks2.get(chr);
			if(locations2 == null)
				continue;

			Map<GenomicLocation, List<GenomicLocation>> overlappedLocations1 = new HashMap<GenomicLocation, List<GenomicLocation>>();
			Map<GenomicLocation, List<GenomicLocation>> overlappedLocations2 = new HashMap<GenomicLocation, List<GenomicLocation>>();

			boolean firstoverlap = true;
			int firstOvPos = 0;
			Iterator<GenomicLocation> lit1 = locations1.iterator();
			while (lit1.hasNext()) {
				GenomicLocation peak1 = lit1.next();
				int s1 = peak1.getStart();
				int e1 = peak1.getEnd();
				int id1 = peak1.getId();

				firstoverlap = true;
				// Scanning resumes at firstOvPos, the index of the first partner that intersected
				// an earlier peak1. The loop starts there and only sets it to a later i, so it
				// never moves backward. This depends on both lists being sorted by start.
				for(int i=firstOvPos; i<locations2.size(); i++) {
					GenomicLocation peak2 = locations2.get(i);
					int s2 = peak2.getStart();
					int e2 = peak2.getEnd();
					int id2 = peak2.getId();
					// Closed intervals intersect when each starts no later than the other ends;
					// 100-200 and 200-300 share position 200.
					if (s2 <= e1 && s1 <= e2) {
						int middle = 0;
						
						middle = s1+(e1-s1)/2;
						Overlap ov = new Overlap(peak1, peak2);
						if(firstoverlap){
							firstOvPos = i;
							firstoverlap = false;
						}
						// Kept when the shared length reaches the minimum, or when Overlap reports
						// a complete overlap regardless of length.
						if (ov.getOverlapLength() >= overlap || ov.isCompleteOverlap()) {
							
							List<Overlap> listOverlap = totalOverlap.get(chr);
							if (listOverlap == null) {
								listOverlap = new ArrayList<Overlap>();
								totalOverlap.put(chr, listOverlap);
							}
							
							listOverlap.add(ov);
						}
					}
				}
			}
		}
		
		if (fractionThreshold != 0) {
			// Fractions are computed once over all pairs before any removal, so removing one pair
			// does not change another peak's fraction.
			Map<GenomicLocation,Double> FractionOv = calculateFractionOverlap(totalOverlap);
			
			it = totalOverlap.keySet().iterator();
			while (it.hasNext()) {
				String chr = it.next();
				
				List<Overlap> listOv = totalOverlap.get(chr);
				
				List<Overlap> ovToRemove = new ArrayList<Overlap>();
				Iterator<Overlap> itOv = listOv.iterator();
				
				while (itOv.hasNext()) {
					Overlap ov = itOv.next();
					GenomicLocation peak = null;
					
					// A peak covered 0.4 is removed under a threshold of 0.5 and kept under -0.5.
					if (setThreshold == 1)
						peak = ov.getPeak1();
					else if (setThreshold == 2)
						peak = ov.getPeak2();
										
					Double fraction = FractionOv.get(peak);
					
					if (fractionThreshold > 0) {

						if (fraction < fractionThreshold)
							ovToRemove.add(ov);
					}else if (fractionThreshold < 0) {
							if (fraction > -fractionThreshold)
								ovToRemove.add(ov);
					}			
				}
				
				// Pairs to drop are collected first and removed after the loop, so the list is not
				// changed while it is being iterated.
				listOv.removeAll(ovToRemove);
			}
			return totalOverlap;
		}else
			return totalOverlap;
	}

	/**
	 * Writes two files for every kept pair. window_width gets the midpoint of the set-1 peak minus
	 * its max position, and both_ids gets the full description of both peaks on one line. Errors
	 * are printed, and both writers are closed in the finally block.
	 */
	public void printBothIdAndWindowsWidth(Map<String, List<Overlap>> allOverlap, String outputDirName) {
		
		File outputDir = new File(outputDirName);
		
		if(!outputDir.exists())
			outputDir.mkdirs();
		
		String outputFileName = outputDirName.concat(SEP).concat("window_width");
		String outputFileNameBothSets = outputDirName.concat(SEP).concat("both_ids");
		
		PrintWriter pw = null;
		PrintWriter pwBothSets = null;
		
		try {
			
			pw = new PrintWriter(
					new FileWriter(outputFileName));
			pwBothSets = new PrintWriter(
					new FileWriter(outputFileNameBothSets));

		Iterator<String> it = allOverlap.keySet().iterator();
		while (it.hasNext()) {
			String chr = it.next();
			List<Overlap> listOv = allOverlap.get(chr);
			List<GenomicLocation> listPeaks1ToSpread = new ArrayList<GenomicLocation>();
			Iterator<Overlap> itOv = listOv.iterator();
			while (itOv.hasNext()) {
				Overlap ov = itOv.next();
				
				GenomicLocation peak1 = ov.getPeak1();

				int s1 = peak1.getStart();
				int e1 = peak1.getEnd();
				int id1 = peak1.getId();
				
				float height1 = -1;
				// -1 marks height and max position for a location that is not a Peak; window_width
				// then holds its midpoint plus 1.
				int peakmax1 = -1;
				
				if (peak1 instanceof Peak) { 
					height1 = ((Peak)peak1).getHeight();
					peakmax1 = ((Peak)peak1).getMaxPos();
				}

				GenomicLocation peak2 = ov.getPeak2();

				int s2 = peak2.getStart();
				int e2 = peak2.getEnd();
				int id2 = peak2.getId();

				float height2 = -1;
				int peakmax2 = -1;

				if (peak2 instanceof Peak) {
					height2 = ((Peak)peak2).getHeight();
					peakmax2 = ((Peak)peak2).getMaxPos();
				}
				
				// Integer midpoint rounding down: 100-201 gives 150.
				int middle = s1+(e1-s1)/2;				
				pw.write((middle-peakmax1)+"\n");

				String[] misc1 = peak1.getMisc();
				StringBuffer misc1SB = new StringBuffer();
				// Misc fields are joined with commas so each peak's extras fill a single tab
				// column.
				if (misc1 != null && misc1.length > 0) {
					misc1SB.append(misc1[0]);
					for (int i = 1; i < misc1.length; i++) {
						misc1SB.append(",").append(misc1[i]);
					}
				}

				String[] misc2 = peak2.getMisc();
				StringBuffer misc2SB = new StringBuffer();
				if (misc2 != null && misc2.length > 0) {
					misc2SB.append(misc2[0]);
					for (int i = 1; i < misc2.length; i++) {
						misc2SB.append(",").append(misc2[i]);
					}
				}
				
				pwBothSets.write(id1 + "\t" + chr + "\t" + s1 + "\t" + e1 + "\t" + height1 + "\t" + peakmax1 +"\t"+misc1SB.toString() + "\t" + 
						id2 + "\t" + chr + "\t" + s2 + "\t" + e2 + "\t" + height2 + "\t"+ peakmax2 +"\t"+misc2SB.toString() +"\n");
							
			}
		}
		} catch (IOException e) { 
			e.printStackTrace();
		}finally {
			if(pw != null)
				pw.close();
			if(pwBothSets != null)
				pwBothSets.close();
		}
	}

	/**
	 * Returns a new map in which each chromosome's list is copied and sorted by start, leaving the
	 * input lists in their own order. Only ArrayList values are copied, so a chromosome held in
	 * another List type is absent from the result and takes part in no overlap.
	 */
	private Map<String, List<GenomicLocation>> sortPeak(Map<String, List<GenomicLocation>> peaksToSort) {
		Map<String, List<GenomicLocation>> sortedPeaks = new HashMap<String, List<GenomicLocation>>();
		
		Comparator<GenomicLocation> peakStartPosComparator = new Comparator<GenomicLocation>() {
			public int compare(GenomicLocation p1, GenomicLocation p2) {
				return p1.getStart()-p2.getStart();
			}
		};
		
		Iterator<String> pit =peaksToSort.keySet().iterator();
		while(pit.hasNext()) {
			String chr = pit.next();
			List<GenomicLocation> peaksPerChr = peaksToSort.get(chr);
			if (peaksPerChr instanceof ArrayList) {
				GenomicLocation peakArray[] = peaksPerChr.toArray(new GenomicLocation[peaksPerChr.size()]);
				Arrays.sort(peakArray, peakStartPosComparator);					
				List<GenomicLocation> sortedPeaksPerChr = new ArrayList<GenomicLocation>();
				for(int i=0; i<peakArray.length; i++)
					sortedPeaksPerChr.add(i,peakArray[i]);
				sortedPeaks.put(chr, sortedPeaksPerChr);
			}
		}
		return sortedPeaks;
	}
	
	/**
	 * Maps each peak that appears in some pair, from either set, to the fraction of its length
	 * covered by the union of its partners. Each pair is indexed under both of its peaks, so set-1
	 * and set-2 peaks share one map.
	 */
	private Map<GenomicLocation, Double> calculateFractionOverlap(Map<String, List<Overlap>> allOverlap) {
		
		Map<GenomicLocation,Double> fractionsOverlap = new HashMap<GenomicLocation,Double>();
		
		Map<GenomicLocation, List<Overlap>> overlappedPeaks = new HashMap<GenomicLocation, List<Overlap>>();
		Iterator<String> it1 = allOverlap.keySet().iterator();
		while (it1.hasNext()) {
			String chr = it1.next();
			Iterator<Overlap> it2 = allOverlap.get(chr).iterator();
			while (it2.hasNext()) {
				Overlap ov = it2.next();
				GenomicLocation peak = null;
				peak = ov.getPeak1();				
				List<Overlap> overlap = overlappedPeaks.get(peak);
				if (overlap == null) {
					overlap = new ArrayList<Overlap>();
					overlappedPeaks.put(peak, overlap);
				}
				overlap.add(ov);
				
				peak = ov.getPeak2();
				overlap = overlappedPeaks.get(peak);
				if (overlap == null) {
					overlap = new ArrayList<Overlap>();
					overlappedPeaks.put(peak, overlap);
				}
				overlap.add(ov);
			}
		}
	
		Iterator<GenomicLocation> it = overlappedPeaks.keySet().iterator();
		while (it.hasNext()) {
			GenomicLocation peak = it.next();
			List<Overlap> listOverlaps = overlappedPeaks.get(peak);
			int lengthOverlap = calculateOverlapLengthForPeak(peak, listOverlaps);
			double proportion = (double)lengthOverlap / (peak.getEnd() - peak.getStart() + 1);
			fractionsOverlap.put(peak, proportion);
		}
		return fractionsOverlap;
	}

	/**
	 * Sums inclusive lengths per chromosome into a long and stores the grand total under the key
	 * "all".
	 */
	private Map<String, Long> calculateTotalPeakLength(
			Map<String, List<GenomicLocation>> peaks) {

		Map<String, Long> totalPeakLength = new HashMap<String,Long>();
		long tl = 0;
		Iterator<String> it = peaks.keySet().iterator();
		while (it.hasNext()) {
			String chr = it.next();
			List<GenomicLocation> locations = peaks.get(chr);
			long l = 0;
			Iterator<GenomicLocation> lit = locations.iterator();
			while (lit.hasNext()) {
				GenomicLocation peak = lit.next();
				l += peak.getEnd() - peak.getStart() + 1;
			}
			totalPeakLength.put(chr, l);
			tl += l;
		}
		totalPeakLength.put("all", tl);
		return totalPeakLength;
}

	private int countNumberOfPeaks(Map<String, List<GenomicLocation>> peaks) {
		int counter = 0;
		Iterator<List<GenomicLocation>> it = peaks.values().iterator();
		while (it.hasNext())
			counter += it.next().size();
		return counter;
	}
	
	/**
	 * Counts distinct peaks of the given set among the pairs, using GenomicLocation's equals and
	 * hashCode; any setNumber other than 1 reads the second peak.
	 */
	public int countNumberOfOverlap(
			int setNumber, 
			Map<String, List<Overlap>> overlaps) {
		
		Map<GenomicLocation, GenomicLocation> overlappedPeaks = new HashMap<GenomicLocation, GenomicLocation>();
		Iterator<String> it1 = overlaps.keySet().iterator();
		while (it1.hasNext()) {
			String chr = it1.next();
			Iterator<Overlap> it2 = overlaps.get(chr).iterator();
			while (it2.hasNext()) {
				Overlap ov = it2.next();
				GenomicLocation peak = null;
				if (setNumber == 1)
					peak = ov.getPeak1();
				else
					peak = ov.getPeak2();
				
				overlappedPeaks.put(peak, peak);
			}
		}
		return overlappedPeaks.size();
	}

	/**
	 * Keeps locations whose distance from minDistanceToTSS is at least the limit. Chromosomes
	 * without gene entries are dropped, as are chromosomes left with no selected location.
	 */
	private Map<String, List<GenomicLocation>> selectLocations(int minDistanceToTSS,
			Map<String, List<GenomicLocation>> peaks,
			Map<String, List<int[]>> genes) {
		
		Map<String, List<GenomicLocation>> selectedPeaks = new HashMap<String, List<GenomicLocation>>();
		
		Iterator<String> it = peaks.keySet().iterator();
		while (it.hasNext()) {
			String chr = it.next();
			List<GenomicLocation> peakLocations = peaks.get(chr);
			List<int[]> geneLocations = genes.get(chr);
			if (geneLocations == null)
				continue;
			
			List<GenomicLocation> selectedPeakLocations = new ArrayList<GenomicLocation>();
			Iterator<GenomicLocation> pit = peakLocations.iterator();
			while (pit.hasNext()) {
				GenomicLocation location = pit.next();
				int start = location.getStart();
				int end = location.getEnd();
				
				long minDistance = minDistanceToTSS(start, end, geneLocations);
				
				if (minDistance >= minDistanceToTSS) 
					selectedPeakLocations.add(location);
				}
			if (!selectedPeakLocations.isEmpty())
				selectedPeaks.put(chr, selectedPeakLocations);
		}
		return selectedPeaks;
	}
	
	/**
	 * Returns the smallest non-negative distance from the interval to a TSS at index 1, measured
	 * in the direction given by the strand at index 3, or Long.MAX_VALUE if no distance qualifies.
	 * For interval 100-200: strand 1 with TSS 250 gives 50, another strand with TSS 40 gives 60,
	 * and TSS 150 inside the interval gives 0.
	 */
	private long minDistanceToTSS(int start, int end, 
			List<int[]> geneLocations) {
		long minDistance = Long.MAX_VALUE;
		long minId = 0;
		
		Iterator<int[]> git = geneLocations.iterator();
		while(git.hasNext()) {
			int[] geneLocation = git.next();
			int strand = geneLocation[3];
			int tss = geneLocation[1];
			
			int distance = 0;
			if (tss >= start && tss <= end)
				distance = 0;
			else if (strand == 1)
				distance = tss - end;
			else
				distance =  start - tss;
			
			// A negative distance means the TSS lies on the other side for that strand, so it is
			// skipped.
			if (distance < 0 || distance >= minDistance) continue;
			
			minDistance = distance;
			minId = geneLocation[0];
		}
		return minDistance;
	}
	
	/**
	 * Takes peaks as int arrays with start at index 1 and end at index 2. For each one, prints the
	 * smallest signed value of center minus TSS over the chromosome's genes, with that gene's id.
	 * The TSS is index 1 for strand 1 and index 2 otherwise. Because the value is signed, a TSS
	 * past the center gives a negative value that ranks below any positive one.
	 */
	public void reportMinDistanceToTSS(Map<String, List<int[]>> peaks,
			Map<String, List<int[]>> genes, PrintWriter pw) {
		
		Iterator<String> it = peaks.keySet().iterator();
		while (it.hasNext()) {
			String chr = it.next();
			List<int[]> peakLocations = peaks.get(chr);
			List<int[]> geneLocations = genes.get(chr);
			if (geneLocations == null)
				continue;
			
			ArrayList<Long> distance = new ArrayList<Long>();
			Iterator<int[]> pit = peakLocations.iterator();
			while (pit.hasNext()) {
				int[] peakLocation = pit.next();
				int peakStart = peakLocation[1];
				int peakEnd = peakLocation[2];
				// Integer center rounding down: 100 and 201 give 150.
				int peakCenter = (peakStart + peakEnd) / 2;
				
				long minDistance = Long.MAX_VALUE;
				long minId = 0;
				
				Iterator<int[]> git = geneLocations.iterator();
				while(git.hasNext()) {
					int[] geneLocation = git.next();
					
					int strand = geneLocation[3];
					int tss = strand == 1? geneLocation[1] : geneLocation[2];
					
					int d = peakCenter - tss;
					
					if (d < minDistance) {
						minDistance = d;
						minId = geneLocation[0];
					}
				}
				
				System.out.println(minDistance+"\t"+minId);
			}
		}
	}

	/**
	 * Null until execute has run.
	 */
	public Map<String, Map<String, Double>> getTotResSet1() {
		return totResSet1;
	}

	public Map<String, Map<String, Double>> getTotResSet2() {
		return totResSet2;
	}
}
