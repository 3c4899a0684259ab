/*
 * Writes two sample files to a temporary folder, runs DMRCaller.main on them and checks the lines
 * of the file it writes under the output prefix; each sample line holds a site, a coverage and a
 * fraction.
 */
package src.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DMRCallerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Runs DMRCaller on the two samples; both tests' samples share two sites.
	private List<String> call(String sample1, String sample2, String... options) throws Exception {
		// TemporaryFolder.newFile fails on a name that already exists, so call runs only once per
		// test.
		File s1 = tmp.newFile("s1.txt");
		File s2 = tmp.newFile("s2.txt");
		Files.writeString(s1.toPath(), sample1);
		Files.writeString(s2.toPath(), sample2);
		String out = new File(tmp.getRoot(), "dmr").getPath();
		List<String> args = new ArrayList<String>(Arrays.asList("-1", s1.getPath(), "-2", s2.getPath(), "-out", out));
		args.addAll(Arrays.asList(options));

		DMRCaller.main(args.toArray(new String[0]));

		// The -out value is a prefix, and the checked file is that prefix with .cpg.2 appended.
		return Files.readAllLines(new File(out + ".cpg.2").toPath());
	}

	@Test
	public void writesOnlySitesBelowTheCutoffAndCountsSharedSites() throws Exception {
		// chr1:100 differs (9/10 against 1/10), chr1:200 doesn't, chr1:300 is in one sample only
		List<String> lines = call("chr1:100\t10\t0.9\nchr1:200\t10\t0.5\nchr1:300\t10\t0.2\n",
				"chr1:100\t10\t0.1\nchr1:200\t10\t0.5\n", "-pval", "0.01");

		assertEquals(1, lines.size());
		// 0.9 and 0.1 of 10 give the counts 9 and 1, so the line starts with the site and both
		// count pairs; only the text before the first tab-9.0 field is compared, and the last
		// field must be 1.
		assertEquals("chr1:100\t9\t10\t1\t10", lines.get(0).substring(0, lines.get(0).indexOf("\t9.0")));
		assertEquals("1", lines.get(0).substring(lines.get(0).lastIndexOf('\t') + 1));
	}

	@Test
	public void keepsCoefficientsRightAboveCoverage60() throws Exception {
		List<String> lines = call("c:1\t70\t0.5\nc:2\t70\t0.9\n", "c:1\t70\t0.5\nc:2\t70\t0.1\n", "-maxCov", "100");

		assertEquals(1, lines.size());
		// 0.9 and 0.1 of 70 give 63 and 7; c:1 has equal fractions in both samples and is not
		// written.
		assertEquals("c:2\t63\t70\t7\t70", lines.get(0).substring(0, lines.get(0).indexOf("\t5.")));
	}
}
