package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import cern.jet.stat.Gamma;
import cern.jet.stat.Probability;
import src.model.GenomicLocation;
import src.utils.Util;

public class FindER1_old {

	private static final String _MIS = "-1";// missing data
	private static final int _MAX_COVERAGE = 500;
	private static final int _MAX_REF = 30;
	private static final int _RPKM = 1000000000;
	private static final float _MIN_SIGNAL_SCORE = 0.001f;
	private static final float _MIN_ER_SCORE = 0.10f;
	private static final double _MIN_PVAL = 0;
	private static final double _EPS = 1E-10;

	private static double _pval_th;//log-10 scale

	private static final String _OUT_NAME_SUFFIX = "FindER_scan";

	private String _inWigFileName;
	private String _outDirName;
	private String _outFileName;
	private String _outInfoFileName;
	private String _outSignalFileName;

	private static Map<String,List<int[]>> _analysisRegionsMap;//regions for which the background is inferred individually
	private static Map<String,List<int[]>> _maskRegionsMap;//used to mask some regions
	private static Map<String,List<int[]>> _roiMap;//regions of interest
	private static int _bin;
	private static int _step;// <= _bin, if step == bin then bins do not overlap

	private static int _aveFragmentLength;//ChIP fragment average length, this is used to estimate coverage
	private static float _minSignalToNoise;//minimal foldenrichment to call enriched regions
	private static int _ref;//reference number of reads
	private static boolean _Input;//true if the analysed library is Input
	private static double _NI;
	private static double _NID2;
	private static double _NID12;

	private static boolean _verbose;//STDOUT prints if true
	private static boolean _printInfo;//print background summaries if true
	private static Map<String,Integer> _chrLengthMap;

	private static final int _BUFFER_SIZE = 0x8000; //32768 bytes

	private BufferedReader _wig;//the WIG being read, one chromosome at a time
	private String _header;//the fixedStep header that starts the next chromosome
	private PrintWriter _signal;
	private PrintWriter _info;
	private List<ER> _ers;

	private static final String _USAGE = "Usage:   java -jar -Xmx2G <jar location>/FindER.jar ...\n"
		+"Paramters:\n"

		+"         -i <full path to a WIG file>\n"
		+"         -chr <full path to chromosome sizes file [ file format: <chr name> <chr size>]>\n"
		+"         -r <full path analysis regions file name> [if NULL each chromosome is considered as analysis region; the background distribution is inferred individually for each analysis region]\n"
		+"         -m <full path to file with 'TABU' regions; these regions are masked and not used for background inferral (e.g. low mappability regions); [if NULL, no masking]\n"
		+"         -o <output folder> [if NULL, then FindER will attempt to write into the folder where WIG file is located]\n"
		+"         -n <name> [if NULL, WIG file name prefix is used]\n"
		+"         -afl <average DNA fragment length> [Default: 175bp]\n"
		+"         -snr <Signal-to-Noise ratio threshold> [Default: 10]\n"
		+"         -bin <bin size in bp to scan> [Default: 400]\n"
		+"         -step <step size in bp to scan>; if step size is zero, OR larger the bin size, step size is equated to bin size;  [Default: 100]\n"
		+"         -roi <full path to 'regions of interest (ROI)' file>; instead of scanning the genome only ROI will be analysed [if NULL genomic scan]\n"
		+"         -pval <p-value threhsold [Default: 10^-9]\n"
		+"         -print <flag to print info file with signal and background distributions> [Default: false]\n"
		+"         -input <flag to indicate that library we analyse is Input> [Default: false]\n"
		+"         -v <flag to have a verbose STDOUT outout> [Default: false]\n"
		+"         -h <printing this help>\n"

		+"Output:\n" 

		+"         1) Unthresholded signal bedGraph file. Score: -log10(p-value). File name: <user_provided_prefix>."+_OUT_NAME_SUFFIX+".refREF.binBIN.stepSTEP.signal.bedGraph.gz\n"
		+"         2) Enriched regions bedGraph (p-value thresholded). Score: rank (descending). File name: <user_provided_prefix>."+_OUT_NAME_SUFFIX+".refREF.binBIN.stepSTEP.log10MAXPVAL.bedGraph.gz\n"
		+"         3) [if -print option is used], info file with background cdf\n";

		public static final int __MAX_CHECK_FORWARD = 50;

	class Background {
		private double mean;
		private double variance;
		double sint;
		double bint;
		private double[] scdf;
		private double[] spdf;
		private double[] bcdf;
		private double[] bpdf;
		private double[] bhist;
		private double[] ehist;
		private double[] ehist1;
		private double[] shist;
		private double[] sfraction;

		private long rseed;
		private Random random;

		int size;

		private int actualMaxCoverage;
		double[] normalizedSignal;

		/**
		 * A Poisson background whose mean is that of the given window counts.
		 */
		public Background(int[] coverage) {
			mean = Arrays.stream(coverage).average().orElse(0);
			scdf = generatePoissonBkg(coverage);
		}//Background

		/**
		 * Builds a histogram of histograms: first counts how often each positive integer value
		 * occurs in array[minIdx..maxIdx], then hist[c] counts the values that occur exactly c
		 * times. Values are truncated to int. Example: minIdx 0, maxIdx 3 over {0,1,1,3} gives
		 * counts [0,2,0,1], so hist[1] = 1 (value 3), hist[2] = 1 (value 1), and hist[0] = 2 + 2 =
		 * 4.
		 */
		private double[] buildBkgHist(double[] array, int minIdx, int maxIdx) {

			double[] hist;

			// The sort's upper bound is exclusive, while both loops below include maxIdx.
			Arrays.sort(array, minIdx, maxIdx);

			double maxbin = 0;

			// counts are indexed by value, so the array must cover the largest value in the range
			int maxValue = 0;
			for(int j = minIdx; j <= maxIdx; j++)
			{
				maxValue = Math.max(maxValue, (int) array[j]);
			}

			// One slot per value from 0 to maxValue. Zero and negative entries never index it,
			// since maxValue starts at 0 and they are skipped below.
			double[] counts = new double[1 + maxValue];

			for(int j = minIdx; j <= maxIdx; j++)
			{
				//zeros are not counted
				if (array[j] > 0) 
				{ 
					counts[ (int) array[j]]++; 
					if (maxbin < counts[ (int) array[j]]) {
						maxbin = counts[(int) array[j]];
					} 
				}
			}
			// Sized by the largest single count, so every count in counts[] is a valid index.
			hist = new double[1 + ((int) maxbin)];

			// hist[0] starts from the range size and then also gains one for every value in
			// 0..maxValue that never occurred, including 0 itself.
			hist[0] = maxIdx - minIdx - 1;

			for(int k = 0; k < counts.length; k++)
			{
				hist[(int) counts[k]]++;
			}

			return hist;
		}

		private void buildNormalizedSignal()
		{
			// Replaces the signal with its histogram from buildBkgHist and sorts the old array in
			// place on the way.
			normalizedSignal = buildBkgHist(normalizedSignal, 0, normalizedSignal.length - 1);
		}

		private double generateHist(int[] array) {

			// An empty array makes getAsInt() throw.
			int max = Arrays.stream(array).max().getAsInt();
			// Caps the histogram at a quarter of 2^_ref; for example, _ref 10 caps it at 256, so
			// bhist has at most 257 slots.
			max = (int) Math.min(max , 0.25*(Math.pow(2, _ref)));

			bhist = new double[1 + max];
			double entropy = 0;

			return entropy;
		}

		public void printInfo( PrintWriter infoWriter, String chr)
		{
			if (_printInfo )
			{
				// Writes one row per cdf index with the value at i and at i+1. The last row pairs
				// with 1, so every row closes an interval.
				for(int i = 0; i < scdf.length; i++) {
					infoWriter.printf("%s\t%d\t%.7f\t%.7f\n", 
						chr, i, 
						scdf[i],
						(i+1 < scdf.length) ? scdf[i+1] : 1
					);
				}
			}
		}

		public double cdf(double arg0) {
			return Probability.poisson((int) arg0, mean);
		}

		public double inverseCdf(double arg0) {
			return 0;
		}

		public boolean isDiscrete() {
			return false;
		}

		public double mean() {
			return mean;
		}

		public double pdf(double arg0) {
			return 0;
		}

		public double random() {
			return 0;
		}

		public void setSeed(long arg0) {
		}

		public double variance() {
			return 0;
		}
	}

	class BackgroundSaved {
		private double mean;
		private double variance;
		private double[] cdf;
		private double[] pdf;
		private double[] bhist;
		private int[] ehist;

		private long rseed;
		private Random random;

		int size;

		public BackgroundSaved(int[] coverage) {
		}//BackgroundSaved

		private int[] generateHist(int[] array) {

			int max = Arrays.stream(array).max().getAsInt();
			// Same cap as Background.generateHist; the array length is the capped maximum plus
			// one.
			max = (int) Math.min(max , 0.25*(Math.pow(2, _ref)));

			ehist = new int[1 + max];

			return ehist;
		}

		public void printHist( PrintWriter infoWriter, String chr)
		{
			// The first count has no leading space, so the line is space-separated with no
			// trailing separator.
			infoWriter.printf("%d", ehist[0]);
			for(int i = 1; i < ehist.length; i++)
			{
				// Counts that are zero or below are written as 0.
				if (ehist[i] > 0) {
					infoWriter.printf(" %d", ehist[i]);
				}
				else
				{
					infoWriter.printf(" %d", 0);
				}
			}
			infoWriter.println();
		}

		public double cdf(double arg0) {
			return 0;
		}

		public double inverseCdf(double arg0) {
			return 0;
		}

		public boolean isDiscrete() {
			return false;
		}

		public double mean() {
			return 0;
		}

		public double pdf(double arg0) {
			return 0;
		}

		public double random() {
			return 0;
		}

		public void setSeed(long arg0) {
		}

		public double variance() {
			return 0;
		}
	}

	class Cramer_vonMisesTest {

		private double[] z;
		private double[] Pz;
		private double CMstatistic;
		private double N;

		public Cramer_vonMisesTest(TestRegion testSet, Background bkg)
		{
			this.N = testSet.size;
		}

		public double getSP() {

			return 0;
		}

		public double getTestStatistic() {

			return CMstatistic;
		}
	}

	class ER implements Comparable<ER> {

		private String chr;
		private int start;
		private int end;
		private double score;
		private double score2;
		private double pval;

		public ER(String _chr, int _start, int _end, double _score) {
			chr = _chr;
			start = _start;
			end = _end;
			score = _score;
		}

		public ER(String _chr, int _start, int _end, double _score, double _score2) {
			chr = _chr;
			start = _start;
			end = _end;
			score = _score;
			score2 = _score2;
		}

		public ER(String _chr, int _start, int _end, double _score, double _score2, double pval) {
			chr = _chr;
			start = _start;
			end = _end;
			score = _score;
			score2 = _score2;
			this.pval = pval;
		}

		// descending order of score
		public int compareTo(ER er) {
			// Negating Double.compare puts the highest score first when a list of ERs is sorted.
			return -(Double.compare(score, er.score));
		}

		public String toSignalString() {

			return chr + "\t" + start + "\t" + end + "\t" + score;
		}

		public String toScoreString() {

			return null;
		}

		public String toBEDString(int nslike) {

				return null;
		}

		public String toPeakString(int rank, int thickness) {

				return null;
		}
	}

	class Kolmogorov_Smirnov_Test {

		TestRegion tr;
		Background bkg;

		public Kolmogorov_Smirnov_Test(TestRegion peakSet, Background bkgSet) {
			tr = peakSet;
			bkg = bkgSet;
		}

		public double getSP() {

			return 0;
		}

		public double getTestStatistic() {
			return 0;
		}
	}//class Kolmogorov_Smirnov_Test

	class TestRegion {
		private double[] cdf;
		private double[] pdf;

		private double mean;
		private double variance;
		private int size;

		int max;
		double sum;

		public TestRegion(int[] array) {
			variance = Double.POSITIVE_INFINITY;// until evaluated

			}

		public double cdf(double arg0) {
			return 0;
		}

		public double inverseCdf(double arg0) {
			return 0;
		}

		public boolean isDiscrete() {
			return false;
		}

		public double mean() {
			return 0;
		}

		public double pdf(double arg0) {
			return 0;
		}

		public double random() {
			return 0;
		}

		public void setSeed(long arg0) {
		}

		public double variance() {
			return 0;
		}

	}//class TestRegion

	public static void main(String[] args) {
		main2(args);
	}

	public static FindER1_old main2(String[] args) {
		// With no arguments the JVM exits with status -1 before anything is built.
		if(args.length < 1) {

			System.exit(-1); 
		}

		FindER1_old finder = new FindER1_old();

		finder.init(args);

		finder.run();

		// The instance is returned so that a caller of main2 can read the results after run().
		return finder;
	}

	private void init(String[] args) {

		_aveFragmentLength = 175;
		_minSignalToNoise = 10;
		_bin = 400;
		_step = 100;
		_pval_th = 9;
		_analysisRegionsMap = _maskRegionsMap = _roiMap = null;
		_printInfo = _Input = _verbose = false;
		String name = null;
		boolean help = false;

		// Each value flag reads the next argument.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-i")) _inWigFileName = args[i + 1];
			else if (args[i].equals("-chr")) initChrLengthMap(args[i + 1]);
			else if (args[i].equals("-r")) initAnalysisRegionsMap(args[i + 1]);
			else if (args[i].equals("-m")) initMaskRegionsMap(args[i + 1]);
			else if (args[i].equals("-roi")) initROIMap(args[i + 1]);
			else if (args[i].equals("-o")) _outDirName = args[i + 1];
			else if (args[i].equals("-n")) name = args[i + 1];
			else if (args[i].equals("-afl")) _aveFragmentLength = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("-snr")) _minSignalToNoise = Float.parseFloat(args[i + 1]);
			else if (args[i].equals("-bin")) _bin = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("-step")) _step = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("-pval")) _pval_th = -Math.log10(Double.parseDouble(args[i + 1]));
			else if (args[i].equals("-print")) _printInfo = true;
			else if (args[i].equals("-input")) _Input = true;
			else if (args[i].equals("-v")) _verbose = true;
			else if (args[i].equals("-h")) help = true;
		}
		if (help || _inWigFileName == null || _chrLengthMap == null) {
			System.out.println(_USAGE);
			System.exit(-1);
		}
		if (_step == 0 || _step > _bin) _step = _bin;

		File wig = new File(_inWigFileName).getAbsoluteFile();
		if (_outDirName == null) _outDirName = wig.getParent();
		if (name == null) name = wig.getName().split("\\.")[0];
		new File(_outDirName).mkdirs();
		_outFileName = _outDirName + File.separator + name + "." + _OUT_NAME_SUFFIX;
		_outInfoFileName = _outFileName + ".info";

		if (_verbose)
			System.out.println("WIG: " + _inWigFileName + (_Input ? " (Input)" : "") + ", output: " + _outFileName
				+ ", afl: " + _aveFragmentLength + ", snr: " + _minSignalToNoise + ", bin: " + _bin + ", step: " + _step
				+ ", -log10 p-value: " + _pval_th);
	}//init

	private void initAnalysisRegionsMap(String inFileName) {
		_analysisRegionsMap = readRegions(inFileName);
	}

	private void initMaskRegionsMap(String inFileName) {
		_maskRegionsMap = readRegions(inFileName);
	}

	private void initROIMap(String inFileName) {
		_roiMap = readRegions(inFileName);
		}

	/**
	 * Lines of chr TAB start TAB end, 1-based and inclusive as elsewhere in the project, kept as
	 * 0-based half-open {start - 1, end}.
	 */
	private static Map<String,List<int[]>> readRegions(String inFileName) {
		Map<String,List<int[]>> regions = new HashMap<String,List<int[]>>();
		for (Map.Entry<String,List<GenomicLocation>> e : Util.load_bed_from_file(inFileName).entrySet()) {
			List<int[]> list = new ArrayList<int[]>();
			for (GenomicLocation l : e.getValue())
				list.add(new int[] {l.getStart() - 1, l.getEnd()});
			regions.put(e.getKey(), list);
		}
		return regions;
	}

	/**
	 * Lines of chromosome name and size, names as written.
	 */
	private void initChrLengthMap(String inFileName) {
		_chrLengthMap = new HashMap<String,Integer>();
		for (Map.Entry<String,String> e : Util.readMap(inFileName, "\\s+").entrySet())
			_chrLengthMap.put(e.getKey(), Integer.valueOf(e.getValue()));
	}

	private void run() {
		runPerChr();
	}

	/**
	 * Reads the WIG one chromosome at a time, writes each window's score to the signal file and
	 * gathers the ERs. The signal file is named once _ref, from the total fragment count, is known.
	 */
	private void runPerChr() {
		_ers = new ArrayList<ER>();
		File signal = new File(_outFileName + ".signal.bedGraph.gz.part");
		double fragments = 0;
		try (BufferedReader wig = new BufferedReader(_inWigFileName.endsWith(".gz")
				? new InputStreamReader(new GZIPInputStream(new FileInputStream(_inWigFileName)))
				: new FileReader(_inWigFileName), _BUFFER_SIZE);
			PrintWriter signalWriter = new PrintWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(signal), _BUFFER_SIZE)));
			PrintWriter infoWriter = _printInfo ? new PrintWriter(new FileWriter(_outInfoFileName)) : null) {
			_wig = wig;
			_signal = signalWriter;
			_info = infoWriter;
			do _header = _wig.readLine(); while (_header != null && !_header.startsWith("fixedStep"));

			for (Map<String,int[]> chrStream; (chrStream = buildCoverageProfile()) != null;) {
				String chr = chrStream.keySet().iterator().next();
				if (_verbose) System.out.println("Scanning " + chr);
				fragments += (double) Arrays.stream(chrStream.get(chr)).asLongStream().sum() / _aveFragmentLength;
				if (_roiMap != null)
					scanROI(chrStream, maskProfiles(chrStream));
				else
					_ers.addAll(scanGenome(chrStream, maskProfiles(chrStream)));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		_ref = (int) Math.min(_MAX_REF, Math.ceil(Math.log(fragments) / Math.log(2)));
		_outSignalFileName = _outFileName + ".ref" + _ref + ".bin" + _bin + ".step" + _step + ".signal.bedGraph.gz";
		signal.renameTo(new File(_outSignalFileName));
		outputERs(_ers);
	}

	private void outputERs(List<ER> ers) {

		// _pval_th is a double, so the name carries a decimal part, for example
		// ".log10MINPVAL9.0".
		outputERs(ers, _outFileName + ".ref" + _ref + ".bin" + _bin
				+ ".step" + _step + ".log10MINPVAL" + _pval_th + ".bedGraph");
	}// outputERs

	/**
	 * Best first, a line per ER: chr, start, end, rank.
	 */
	private void outputERs(List<ER> ers, String outbedFileName) {
		Collections.sort(ers);
		try (PrintWriter pw = new PrintWriter(new FileWriter(outbedFileName))) {
			for (int i = 0; i < ers.size(); i++)
				pw.println(ers.get(i).chr + "\t" + ers.get(i).start + "\t" + ers.get(i).end + "\t" + (i + 1));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The coverage of the WIG's next chromosome that has a size, or null at the end of the file.
	 */
	private Map<String,int[]> buildCoverageProfile() {
		while (_header != null) {
			String chr = headerField(_header, "chrom");
			int[] coverage = buildCoverageProfile(chr);
			if (coverage != null)
				return Collections.singletonMap(chr, coverage);
		}
		return null;
	}//buildCoverageProfile

	/**
	 * Reads the fixedStep blocks of chr from _header on, each value rounded and repeated over its
	 * span (the step when no span is given), and leaves _header at the next chromosome's. Null for
	 * a chromosome without a size.
	 */
	private int[] buildCoverageProfile(String chr) {

		Integer length = _chrLengthMap.get(chr);
		int[] coverage = length == null ? null : new int[length];
		int pos = 0, step = 1, span = 1;
		String line = _header;
		try {
			for (; line != null; line = _wig.readLine()) {
				if (line.startsWith("fixedStep")) {
					if (!headerField(line, "chrom").equals(chr)) break;
					pos = Integer.parseInt(headerField(line, "start")) - 1;
					step = Integer.parseInt(headerField(line, "step"));
					span = line.contains("span=") ? Integer.parseInt(headerField(line, "span")) : step;
				} else if (coverage != null && !line.startsWith("track")) {
					int value = Math.round(Float.parseFloat(line.trim()));
					for (int i = pos; i < Math.min(pos + span, length); i++)
						coverage[i] = value;
					pos += step;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			line = null;
		}
		_header = line;
		return coverage;
	}//buildCoverageProfile

	private static String headerField(String header, String key) {
		return header.split(key + "=")[1].split("\\s+")[0];
	}

	private List<ER> scanGenome(Map<String,int[]> chrStream, Map<String,int[]> chrBkgStream) {

		List<ER> ers = new ArrayList<ER>();
		for (String chr : chrStream.keySet())
			ers.addAll(scanChr(chrStream.get(chr), chrBkgStream.get(chr), chr));
		return ers;
	}//scanGenome

	private List<ER> scanGenomeSaved2(Map<String,int[]> chrStream, Map<String,int[]> chrBkgStream) {

		return null;
	}//scanGenomeSaved2

	private List<ER> scanGenomeSaved(Map<String,int[]> chrStream, Map<String,int[]> chrBkgStream) {

		return null;
	}//scanGenomeSaved

	/**
	 * Scores the windows of each analysis region against its background and merges the windows
	 * that pass both thresholds, where they overlap or touch, into ERs scored by their best window.
	 */
	private List<ER> scanChr(int[] coverage, int[] bkgCoverage, String chr) {

		List<ER> ers = new ArrayList<ER>();
		for (int[] region : analysisRegions(chr, coverage.length)) {
			Background bkg = background(bkgCoverage, region, chr);
			int[] counts = windowCounts(coverage, region[0], region[1]);
			ER er = null;
			for (int k = 0; k < counts.length; k++) {
				int start = region[0] + k * _step;
				// the signal line covers the step, so that lines don't overlap
				ER window = new ER(chr, start, Math.min(start + _step, region[1]), score(counts[k], bkg.mean()), counts[k] / bkg.mean());
				_signal.println(window.toSignalString());
				if (window.score < _pval_th || window.score2 < _minSignalToNoise)
					continue;
				int end = Math.min(start + _bin, region[1]);
				if (er != null && start <= er.end) {
					er.end = end;
					er.score = Math.max(er.score, window.score);
				} else {
					er = new ER(chr, start, end, window.score, window.score2);
					ers.add(er);
				}
			}
		}
		return ers;
	}//scanChr

	/**
	 * The analysis regions on chr, clipped to its length; without -r the whole chromosome.
	 */
	private List<int[]> analysisRegions(String chr, int length) {
		List<int[]> regions = new ArrayList<int[]>();
		if (_analysisRegionsMap == null)
			regions.add(new int[] {0, length});
		else
			for (int[] region : _analysisRegionsMap.getOrDefault(chr, new ArrayList<int[]>()))
				regions.add(new int[] {region[0], Math.min(region[1], length)});
		return regions;
	}

	/**
	 * The background of a region from the counts of its windows that touch no masked base; with
	 * -print its cdf goes to the info file.
	 */
	private Background background(int[] bkgCoverage, int[] region, String chr) {
		Background bkg = new Background(Arrays.stream(windowCounts(bkgCoverage, region[0], region[1])).filter(c -> c >= 0).toArray());
		bkg.printInfo(_info, chr);
		return bkg;
	}

	/**
	 * Fragment counts of the windows of _bin bases every _step bases from 'from', cut at 'to'.
	 */
	private int[] windowCounts(int[] coverage, int from, int to) {
		int[] counts = new int[Math.max(0, (to - from + _step - 1) / _step)];
		for (int k = 0; k < counts.length; k++)
			counts[k] = count(coverage, from + k * _step, Math.min(from + k * _step + _bin, to));
		return counts;
	}

	/**
	 * The coverage of [from, to) in fragments, rounded; -1 where a base is masked.
	 */
	private int count(int[] coverage, int from, int to) {
		long sum = 0;
		for (int i = from; i < to; i++) {
			if (coverage[i] < 0) return -1;
			sum += coverage[i];
		}
		return (int) Math.round((double) sum / _aveFragmentLength);
	}

	/**
	 * -log10 P(X >= count) for a Poisson X of mean lambda.
	 */
	private static double score(int count, double lambda) {
		double p = count == 0 ? 1 : Probability.poissonComplemented(count - 1, lambda);
		if (p > 0 || lambda <= 0)
			return Math.max(0, -Math.log10(Math.max(p, Double.MIN_VALUE)));
		// p underflows: ln P = ln pmf(count) + ln(1 + lambda/(count+1) + lambda^2/((count+1)(count+2)) + ...)
		double term = 1, sum = 1;
		for (int j = count + 1; term > sum * 1e-17; j++)
			sum += term *= lambda / j;
		return -(-lambda + count * Math.log(lambda) - Gamma.logGamma(count + 1) + Math.log(sum)) / Math.log(10);
	}

	private double[] analyseRegion(double[] signal, int start, int end, int[] coverage) {

		return null;
	}

	/**
	 * Each region of interest is one window, scored against the background of the analysis region
	 * that holds its start, scaled by its length / _bin.
	 */
	private void scanROI(Map<String,int[]> chrStream, Map<String,int[]> chrBkgStream) {
		for (String chr : chrStream.keySet()) {
			int[] coverage = chrStream.get(chr);
			for (int[] region : analysisRegions(chr, coverage.length)) {
				Background bkg = background(chrBkgStream.get(chr), region, chr);
				for (int[] roi : _roiMap.getOrDefault(chr, new ArrayList<int[]>())) {
					if (roi[0] < region[0] || roi[0] >= region[1])
						continue;
					int end = Math.min(roi[1], coverage.length);
					int count = count(coverage, roi[0], end);
					double lambda = bkg.mean() * (end - roi[0]) / _bin;
					ER er = new ER(chr, roi[0], end, score(count, lambda), count / lambda);
					_signal.println(er.toSignalString());
					if (er.score >= _pval_th && er.score2 >= _minSignalToNoise)
						_ers.add(er);
				}
			}
		}
	}

	private double[] generateNBinomialBkg(int[] coverage) {

		return null;
	}

	/**
	 * The cdf of a Poisson with the mean of the counts, for the counts 0..their largest.
	 */
	private double[] generatePoissonBkg(int[] coverage) {
		double mean = Arrays.stream(coverage).average().orElse(0);
		double[] cdf = new double[1 + Arrays.stream(coverage).max().orElse(0)];
		for (int k = 0; k < cdf.length; k++)
			cdf[k] = Probability.poisson(k, mean);
		return cdf;
	}//generatePoissonBkg

	private void writeProfile(Map<String, float[]> signalMap) {
	}

	private Map<String, int[]> maskProfiles(Map<String, int[]> signalMap) {
		Map<String, int[]> masked = new HashMap<String, int[]>();
		for (String chr : signalMap.keySet())
			masked.put(chr, maskProfile(signalMap.get(chr), chr));
		return masked;
	}

	/**
	 * A copy with the bases of the -m regions set to _MIS.
	 */
	private int[] maskProfile(int[] signalMap, String chr) {
		if (_maskRegionsMap == null || !_maskRegionsMap.containsKey(chr))
			return signalMap;
		int[] masked = signalMap.clone();
		for (int[] region : _maskRegionsMap.get(chr))
			Arrays.fill(masked, Math.min(region[0], masked.length), Math.min(region[1], masked.length), Integer.parseInt(_MIS));
		return masked;
	}

	private double[] calculateDistance(double[] p1,
			double[] p2) {
		return null;
	}

	private int[] buildRegionCoveragePDF(int start, int end, int[] coverage) {
		return null;
	}

	private double[] buildRegionCoverageCDF(int start, int end, int[] coverage) {
		return null;
	}

	private double median(double[] a)
	{//warning: sorts the values

		int m;

		// Sorts the whole array in place, so the caller's order is lost.
		Arrays.sort(a);

		if (a.length % 2 == 1)
		{
			 // For odd length n this is the exact middle; for example, n 5 gives index 2.
			 m = (a.length - 1)/2;

		}
		else
		{
			 // For even length this takes the upper of the two middle values; for example, n 4
			 // gives index 2. It does not average them. An empty array fails here with an index
			 // error.
			 m = a.length/2;
		}

		return a[m];
	}

	private double cvm(int[] coverage, Background b) {
		return 0;
	}

}//FindER1_old
