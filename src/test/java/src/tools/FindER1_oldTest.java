/*
 * Runs FindER1_old.main on small wiggle coverage files and checks two outputs: the gzipped signal
 * bedGraph and the bedGraph of called regions. wig() builds the shared fixture, and the tests vary
 * masks, analysis regions, regions of interest and very large scores. Outputs are read under names
 * built from the input file's name and the scan settings, so each test must know the options it
 * passed.
 */
package src.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FindER1_oldTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The output name the tests expect for cov.wig with a bin of 400, a step of 100 and the other
	 * options as the tests leave them.
	 */
	private static final String PREFIX = "cov.FindER_scan.ref12.bin400.step100";

	/**
	 * Flat coverage 5 on two chromosomes of 20000 bases, with 500 (strong) on chrA and 30 (below
	 * -snr) on chrB over 10001..10400.
	 */
	private File wig() throws Exception {
		StringBuilder wig = new StringBuilder("track type=wiggle_0\n");
		for (String chr : new String[] {"chrA", "chrB"}) {
			wig.append("fixedStep chrom=" + chr + " start=1 step=10 span=10\n");
			// A step of 10 writes one value for every 10 bases, so each chromosome gets 2000
			// values; positions 10000 to 10390 hold the block at bases 10001..10400.
			for (int pos = 0; pos < 20000; pos += 10)
				wig.append(pos >= 10000 && pos < 10400 ? (chr.equals("chrA") ? "500" : "30") : "5").append('\n');
		}
		// The sizes file lands in the same folder, and each test passes it with -chr.
		Files.writeString(new File(tmp.getRoot(), "sizes.txt").toPath(), "chrA\t20000\nchrB\t20000\n");
		File file = new File(tmp.getRoot(), "cov.wig");
		Files.writeString(file.toPath(), wig);
		return file;
	}

	private static List<String> signal(File out) throws Exception {
		return signal(out + "/" + PREFIX);
	}

	private static List<String> signal(String prefix) throws Exception {
		// The signal file is gzip-compressed, and each line holds chromosome, start, end and
		// value, the value being field 3.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new GZIPInputStream(
				new FileInputStream(prefix + ".signal.bedGraph.gz"))))) {
			return br.lines().collect(Collectors.toList());
		}
	}

	private static List<String> ers(File out) throws Exception {
		return Files.readAllLines(new File(out, PREFIX + ".log10MINPVAL9.0.bedGraph").toPath());
	}

	@Test
	public void scanCallsOnlyTheStrongBlock() throws Exception {
		File wig = wig();
		FindER1_old.main(new String[] {"-i", wig.getPath(), "-chr", tmp.getRoot() + "/sizes.txt", "-afl", "100"});

		File out = tmp.getRoot();
		List<String> ers = ers(out);
		assertEquals(1, ers.size());
		String[] er = ers.get(0).split("\t");
		assertEquals("chrA", er[0]);
		// The only region must span the whole block, with starts written as the signal lines write
		// them (chrA from 0), and field 3 holds its rank.
		assertTrue(Integer.parseInt(er[1]) <= 10000 && Integer.parseInt(er[2]) >= 10400);
		assertEquals("1", er[3]);
		List<String> signal = signal(out);
		// 400 lines for two chromosomes of 20000 bases means one line per 100 bases, 200 on each.
		assertEquals(400, signal.size());
		assertTrue(signal.get(0).startsWith("chrA\t0\t100\t"));
		assertTrue(signal.get(399).startsWith("chrB\t19900\t20000\t"));
	}

	@Test
	public void maskedWindowsLeaveTheBackgroundAndOnlyAnalysisRegionsAreScanned() throws Exception {
		File wig = wig();
		File mask = new File(tmp.getRoot(), "mask.txt");
		Files.writeString(mask.toPath(), "chrA\t10001\t10400\n");
		File regions = new File(tmp.getRoot(), "regions.txt");
		Files.writeString(regions.toPath(), "chrA\t1\t20000\n");
		FindER1_old.main(new String[] {"-i", wig.getPath(), "-chr", tmp.getRoot() + "/sizes.txt", "-afl", "100",
				"-m", mask.getPath(), "-r", regions.getPath()});

		// without the block in the background, the windows that half touch it pass as well
		File out = tmp.getRoot();
		assertEquals(Arrays.asList("chrA\t9700\t10700\t1"), ers(out));
		// With -r covering only chrA, only chrA's 200 lines are written.
		assertEquals(200, signal(out).size());
	}

	@Test
	public void scoresPastTheDoubleRangeStillRankTheStrongerFirst() throws Exception {
		StringBuilder wig = new StringBuilder("fixedStep chrom=chr1 start=1 step=100 span=100\n");
		for (int i = 1; i <= 100; i++)
			wig.append(i == 21 ? 1500 : i == 61 ? 3000 : 1).append('\n');
		File file = new File(tmp.getRoot(), "big.wig");
		Files.writeString(file.toPath(), wig);
		Files.writeString(new File(tmp.getRoot(), "big.txt").toPath(), "chr1\t10000\n");
		FindER1_old.main(new String[] {"-i", file.getPath(), "-chr", tmp.getRoot() + "/big.txt", "-afl", "100", "-bin", "400",
				"-step", "100", "-pval", "1e-5", "-snr", "3"});

		String prefix = tmp.getRoot() + "/big.FindER_scan.ref13.bin400.step100";
		// The 3000 block ranks first and the 1500 block second; -pval 1e-5 appears in the file
		// name as 5.0, its negative log10.
		assertEquals(Arrays.asList("chr1\t5700\t6400\t1", "chr1\t1700\t2400\t2"),
				Files.readAllLines(new File(prefix + ".log10MINPVAL5.0.bedGraph").toPath()));
		List<String> signal = signal(prefix);
		assertEquals(800.481, Double.parseDouble(signal.get(20).split("\t")[3]), 0.1);
		assertEquals(2420.617, Double.parseDouble(signal.get(60).split("\t")[3]), 0.2);
	}

	@Test
	public void regionsOfInterestAreScoredAsOneWindowEach() throws Exception {
		File wig = wig();
		File roi = new File(tmp.getRoot(), "roi.txt");
		Files.writeString(roi.toPath(), "chrA\t10001\t10400\nchrB\t10001\t10400\n");
		File out = tmp.newFolder("out");
		FindER1_old.main(new String[] {"-i", wig.getPath(), "-chr", tmp.getRoot() + "/sizes.txt", "-afl", "100",
				"-roi", roi.getPath(), "-o", out.getPath()});

		// -o sends the outputs into the out folder, and only chrA's region is called.
		assertEquals(Arrays.asList("chrA\t10000\t10400\t1"), ers(out));
		List<String> signal = signal(out);
		// With -roi, each of the two regions yields exactly one signal line.
		assertEquals(2, signal.size());
		// the weak block passes the p-value but not the signal-to-noise ratio
		assertTrue(Double.parseDouble(signal.get(1).split("\t")[3]) > 9);
	}
}
