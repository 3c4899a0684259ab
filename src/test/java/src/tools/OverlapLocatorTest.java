/*
 * Runs OverlapLocator.main end to end from properties files written to a temporary folder and
 * checks its output files, then calls calculateNumberOfOverlaps directly to test the fraction
 * threshold. run writes one properties file for each output folder and checks that main copies it
 * there. sorted compares files whose line order the tests do not fix, and the database test uses
 * it as well.
 */
package src.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import src.model.GenomicLocation;
import src.model.Overlap;

public class OverlapLocatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Package-private so OverlapLocatorDatabaseTest can reuse it; a null comparator sorts the
	 * lines in natural order.
	 */
	static List<String> sorted(File file) throws Exception {
		List<String> lines = new ArrayList<String>(Files.readAllLines(file.toPath()));
		lines.sort(null);
		return lines;
	}

	private File run(String name, String whatToReport) throws Exception {
		File dir = tmp.getRoot();
		File out = new File(dir, name);
		File props = new File(dir, name + ".properties");
		// Set 1 is windowed to maxPos plus or minus 30, with 6 randomizations inside limits.bed
		// from seed 3; whatToReport picks which files are written.
		Files.writeString(props.toPath(), "location_file1=" + dir + "/peaks.txt\nlocation_file2=" + dir + "/genes.bed\n"
				+ "chrToMapFileName=" + dir + "/chr.txt\nflank_width1=30\nfractionOverlap=0.3\n"
				+ "randomizeLimitBedFile=" + dir + "/limits.bed\nnumberOfRandomizations=6\nfrequency=3\nseed=3\n"
				+ "whatToReport=" + whatToReport + "\noutputDirName=" + out + "\n");
		OverlapLocator.main(new String[] {props.getPath()});
		// main copies the properties file into the output folder.
		assertTrue(new File(out, props.getName()).exists());
		return out;
	}

	@Test
	public void overlapsWindowedPeaksWithBedFromFiles() throws Exception {
		File dir = tmp.getRoot();
		// windows maxPos +/- 30: pA 120..180, pB 420..480, pC clipped to 1..40
		Files.writeString(new File(dir, "peaks.txt").toPath(),
				"1\tchr1\t100\t200\t5.5\t150\tpA\n2\tchr1\t400\t500\t3.0\t450\tpB\n3\tchr2\t5\t200\t7.0\t20\tpC\n");
		Files.writeString(new File(dir, "genes.bed").toPath(),
				"chr1\t90\t130\tb1\nchr1\t170\t260\tb2\nchr1\t470\t475\tb3\nchr2\t30\t35\tb4\nchr2\t1000\t1100\tb5\n");
		// chr2's length of 40 clips pC's window 20 plus or minus 30 to 1..40, its start held at 1
		// and its end at 40.
		Files.writeString(new File(dir, "chr.txt").toPath(), "chr1\t10000\nchr2\t40\n");
		Files.writeString(new File(dir, "limits.bed").toPath(), "chr1\t100\t300\n");

		// pA is 22 of 61 bases covered (0.36) and passes fractionOverlap; pB (6/61) and pC (6/40)
		// do not
		File out = run("out", "3");
		// pA's window 120..180 has 61 bases; b1 covers 120..130 and b2 covers 170..180, 11 each,
		// and 22 divided by 61 is 0.3607, written after maxPos.
		assertEquals(Arrays.asList("1\tchr1\t120\t180\t5.5\t150\t0.36065573770491804\tpA"), sorted(new File(out, "overlap1.dat")));
		assertEquals(Arrays.asList("2\tchr1\t420\t480\t3.0\t450\tpB", "3\tchr2\t1\t40\t7.0\t20\tpC"), sorted(new File(out, "unique1.dat")));
		// For set 2 the fraction is taken from the partner's length: b1 has 11 of 41 bases and b2
		// has 11 of 91, and ids are line numbers.
		assertEquals(Arrays.asList("1\tchr1\t90\t130\t0.2682926829268293\tb1", "2\tchr1\t170\t260\t0.12087912087912088\tb2"),
				sorted(new File(out, "overlap2.dat")));
		// b3 lies wholly in pB's window and b4 in pC's, yet both stay unique because their peaks
		// fail the 0.3 fraction.
		assertEquals(Arrays.asList("3\tchr1\t470\t475\tb3", "4\tchr2\t30\t35\tb4", "5\tchr2\t1000\t1100\tb5"),
				sorted(new File(out, "unique2.dat")));
		// Each line joins a set-1 location with a set-2 partner it overlaps.
		assertEquals(Arrays.asList("1\tchr1\t120\t180\t5.5\t150\tpA\t1\tchr1\t90\t130\t-1.0\t-1\tb1",
				"1\tchr1\t120\t180\t5.5\t150\tpA\t2\tchr1\t170\t260\t-1.0\t-1\tb2"), sorted(new File(out, "both_ids")));
		List<String> random = Files.readAllLines(new File(out, "random/randomization.out").toPath());
		assertEquals(3, random.size());
		// The second line starts with the number of randomizations, and the third gives the
		// p-value.
		assertTrue(random.get(1).startsWith("6\t"));
		assertTrue(random.get(2).startsWith("p-value="));

		// the same seed repeats the randomization; whatToReport 0 writes the totals
		File total = run("total", "0");
		// The same seed gives identical randomization output even though whatToReport differs.
		assertEquals(random, Files.readAllLines(new File(total, "random/randomization.out").toPath()));
		// total1.dat lists every windowed set-1 peak, whether it overlaps or not.
		assertEquals(Arrays.asList("1\tchr1\t120\t180\t5.5\t150\tpA", "2\tchr1\t420\t480\t3.0\t450\tpB", "3\tchr2\t1\t40\t7.0\t20\tpC"),
				sorted(new File(total, "total1.dat")));
	}

	@Test
	public void randomizingSet2CountsSet2() throws Exception {
		File dir = tmp.getRoot();
		Files.writeString(new File(dir, "s1.txt").toPath(), "1\tchr1\t100\t200\t5.0\t150\tpA\n2\tchr1\t1000\t1100\t3.0\t1040\tpB\n"
				+ "3\tchr1\t5000\t5100\t8.0\t5050\tpC\n4\tchr2\t300\t400\t2.0\t360\tpD\n5\tchr2\t4950\t5000\t1.0\t4990\tpE\n");
		Files.writeString(new File(dir, "s2.txt").toPath(), "11\tchr1\t150\t250\t4.0\t200\tqA\n12\tchr1\t1050\t1080\t6.0\t1060\tqB\n"
				+ "13\tchr1\t1090\t1300\t1.0\t1200\tqC\n14\tchr2\t380\t500\t7.0\t450\tqD\n15\tchr2\t3000\t3100\t9.0\t3050\tqE\n");
		Files.writeString(new File(dir, "chr.txt").toPath(), "chr1\t10000\nchr2\t5000\n");
		// Randomized qA and qE, each 101 bases, fit the 101-base limits only at 1000..1100 and
		// 300..400; qC (211) and qD (121) fit no limit and stay, yet still overlap pB and pD, as
		// does qB inside 1000..1100.
		Files.writeString(new File(dir, "limits.bed").toPath(), "chr1\t1000\t1100\nchr2\t300\t400\n");
		File props = new File(dir, "r.properties");
		Files.writeString(props.toPath(), "location_file1=" + dir + "/s1.txt\nlocation_file2=" + dir + "/s2.txt\nchrToMapFileName=" + dir
				+ "/chr.txt\nsetToRandomize=2\nrandomizeLimitBedFile=" + dir + "/limits.bed\nnumberOfRandomizations=40\noutputDirName=" + dir + "/out\n");
		OverlapLocator.main(new String[] {props.getPath()});

		// every randomized set-2 peak lands on a set-1 peak: all 5 of set 2 overlap, 2 of set 1
		List<String> random = Files.readAllLines(new File(dir, "out/random/randomization.out").toPath());
		// So each of the 40 runs counts all 5 set-2 peaks and the 2 set-1 peaks pB and pD, and the
		// p-value is 1.0.
		assertEquals(Arrays.asList("40\t40\t5.0\t0.0\t2.0\t0.0", "p-value=1.0"), random.subList(random.size() - 2, random.size()));
	}

	@Test
	public void optionsOverrideAndPartnersSkippedByOverlapStay() throws Exception {
		File dir = tmp.getRoot();
		Files.writeString(new File(dir, "p.txt").toPath(), "1\tchr1\t295\t320\t1.0\t300\tP1\n2\tchr1\t296\t299\t1.0\t297\tP2\n");
		Files.writeString(new File(dir, "q.bed").toPath(), "chr1\t100\t300\tX\nchr1\t290\t400\tY\n");
		Files.writeString(new File(dir, "chr.txt").toPath(), "chr1\t10000\n");
		File props = new File(dir, "x.properties");
		// location_file1 names a missing file and outputDirName a folder that is never used; the
		// -1 and -o options on the command line replace both.
		Files.writeString(props.toPath(), "location_file1=" + dir + "/missing.txt\nlocation_file2=" + dir + "/q.bed\nchrToMapFileName="
				+ dir + "/chr.txt\noverlap=10\noutputDirName=" + dir + "/unused\n");
		File out = new File(dir, "out");
		// overlap=10 requires 10 shared bases: P1 295..320 shares 26 with Y 290..400 but only 6
		// with X 100..300.
		OverlapLocator.main(new String[] {props.getPath(), "-1", dir + "/p.txt", "-o", out.getPath()});

		// X shares 6 bases with P1 and does not qualify, yet P2 lies wholly inside it
		assertEquals(Arrays.asList("1\tchr1\t295\t320\t1.0\t300\tP1\t2\tchr1\t290\t400\t-1.0\t-1\tY",
				"2\tchr1\t296\t299\t1.0\t297\tP2\t1\tchr1\t100\t300\t-1.0\t-1\tX",
				"2\tchr1\t296\t299\t1.0\t297\tP2\t2\tchr1\t290\t400\t-1.0\t-1\tY"), sorted(new File(out, "both_ids")));
		// The properties file is copied into the -o folder, and the folder named in the file is
		// never created.
		assertTrue(new File(out, props.getName()).exists());
		assertTrue(!new File(dir, "unused").exists());
	}

	@Test
	public void fractionThresholdMeasuresMergedPartners() {
		// peak 100..200 with partners 90..120, 110..150 and 170..260: blocks 100..150 and 170..200,
		// 82 of 101 bases (0.81)
		Map<String, List<GenomicLocation>> peaks = new HashMap<String, List<GenomicLocation>>();
		peaks.put("chr1", new ArrayList<GenomicLocation>(Arrays.asList(new GenomicLocation("chr1", 1, 100, 200, null))));
		Map<String, List<GenomicLocation>> partners = new HashMap<String, List<GenomicLocation>>();
		partners.put("chr1", new ArrayList<GenomicLocation>(Arrays.asList(new GenomicLocation("chr1", 1, 170, 260, null),
				new GenomicLocation("chr1", 2, 90, 120, null), new GenomicLocation("chr1", 3, 110, 150, null))));
		OverlapLocator locator = new OverlapLocator(new Properties());

		// The merged partner blocks 100..150 and 170..200 give 51 plus 31, or 82 of 101 bases
		// (0.8119): 0.81 passes and 0.82 fails, while the negative thresholds give the opposite
		// results.
		assertEquals(3, count(locator.calculateNumberOfOverlaps(peaks, partners, 1, 0.81f, 1)));
		assertEquals(0, count(locator.calculateNumberOfOverlaps(peaks, partners, 1, 0.82f, 1)));
		assertEquals(3, count(locator.calculateNumberOfOverlaps(peaks, partners, 1, -0.82f, 1)));
		assertEquals(0, count(locator.calculateNumberOfOverlaps(peaks, partners, 1, -0.81f, 1)));
		// measured on set 2 instead: only 110..150 (41 of 41) passes; 90..120 (21 of 31) and
		// 170..260 (31 of 91) do not
		assertEquals(1, count(locator.calculateNumberOfOverlaps(peaks, partners, 1, 0.7f, 2)));
	}

	private static int count(Map<String, List<Overlap>> overlaps) {
		// All the fixtures use chr1 alone, so the overlaps listed under chr1 are every overlap
		// found.
		return overlaps.get("chr1").size();
	}
}
