package src.tools;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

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

		public Background(int[] coverage) {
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
			double[] binary = new double[1 + maxValue];

			for(int j = minIdx; j <= maxIdx; j++)
			{
				//zeros are not counted
				if (array[j] > 0) 
				{ 
					binary[ (int) array[j]]++; 
					if (maxbin < binary[ (int) array[j]]) {
						maxbin = binary[(int) array[j]];
					} 
				}
			}
			// Sized by the largest single count, so every count in binary[] is a valid index.
			hist = new double[1 + ((int) maxbin)];

			// hist[0] starts from the range size and then also gains one for every value in
			// 0..maxValue that never occurred, including 0 itself.
			hist[0] = maxIdx - minIdx - 1;

			for(int k = 0; k < binary.length; k++)
			{
				hist[(int) binary[k]]++;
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
			int max = (int) Arrays.stream(array).max().getAsInt();
			// Caps the histogram at a quarter of 2^_ref; for example, _ref 10 caps it at 256, so
			// bhist has at most 257 slots.
			max = (int) Math.min((double) max , 0.25*(Math.pow(2, _ref)));

			bhist = new double[1 + max];
			double entropy = 0;

			return entropy;
		}

		public void printInfo( PrintWriter siginewWriter, String chr)
		{
			if (_printInfo )
			{
				// Writes one row per cdf index with the value at i and at i+1. The last row pairs
				// with 1, so every row closes an interval.
				for(int i = 0; i < scdf.length; i++) {
					siginewWriter.printf("%s\t%d\t%.7f\t%.7f\n", 
						chr, i, 
						scdf[i],
						(i+1 < scdf.length) ? scdf[i+1] : 1
					);
				}
			}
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

			int max = (int) Arrays.stream(array).max().getAsInt();
			// Same cap as Background.generateHist; the array length is the capped maximum plus
			// one.
			max = (int) Math.min((double) max , 0.25*(Math.pow(2, _ref)));

			ehist = new int[1 + max];

			return ehist;
		}

		public void printHist( PrintWriter siginewWriter, String chr)
		{
			// The first count has no leading space, so the line is space-separated with no
			// trailing separator.
			siginewWriter.printf("%d", ehist[0]);
			for(int i = 1; i < ehist.length; i++)
			{
				// Counts that are zero or below are written as 0.
				if (ehist[i] > 0) {
					siginewWriter.printf(" %d", (int) ehist[i]);
				}
				else
				{
					siginewWriter.printf(" %d", 0);
				}
			}
			siginewWriter.println();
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

			return null;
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

	private void init(String[] args) {}//init

	private void initAnalysisRegionsMap(String inFileName) {
	}

	private void initMaskRegionsMap(String inFileName) {
	}

	private void initROIMap(String inFileName) {
		}

	private void initChrLengthMap(String inFileName) {
	}

	private void run() {
		runPerChr();
	}

	private void runPerChr() {
	}

	private void outputERs(List<ER> ers) {

		// _pval_th is a double, so the name carries a decimal part, for example
		// ".log10MINPVAL9.0".
		outputERs(ers, _outFileName + ".ref" + _ref + ".bin" + _bin
				+ ".step" + _step + ".log10MINPVAL" + _pval_th + ".bedGraph");
	}// outputERs

	private void outputERs(List<ER> ers, String outbedFileName) {
	}

	private Map<String,int[]> buildCoverageProfile() {
		return null;
	}//buildCoverageProfile

	private int[] buildCoverageProfile(String chr) {

		return null;
	}//buildCoverageProfile

	private List<ER> scanGenome(Map<String,int[]> chrStream, Map<String,int[]> chrBkgStream) {

		return null;
	}//scanGenome

	private List<ER> scanGenomeSaved2(Map<String,int[]> chrStream, Map<String,int[]> chrBkgStream) {

		return null;
	}//scanGenomeSaved2

	private List<ER> scanGenomeSaved(Map<String,int[]> chrStream, Map<String,int[]> chrBkgStream) {

		return null;
	}//scanGenomeSaved

	private List<ER> scanChr(int[] coverage, int[] bkgCoverage, String chr) {

		return null;
	}//scanChr

	private double[] analyseRegion(double[] signal, int start, int end, int[] coverage) {

		return null;
	}

	private void scanROI(Map<String,int[]> chrStream, Map<String,int[]> chrBkgStream) {
	}

	private double[] generateNBinomialBkg(int[] coverage) {

		return null;
	}

	private double[] generatePoissonBkg(int[] coverage) {
		return null;
	}//generatePoissonBkg

	private void writeProfile(Map<String, float[]> signalMap) {
	}

	private Map<String, int[]> maskProfiles(Map<String, int[]> signalMap) {
		return null;
	}

	private int[] maskProfile(int[] signalMap, String chr) {
		return null;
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
