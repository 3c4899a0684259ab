package src.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DMRCallerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesOnlySitesBelowTheCutoffAndCountsSharedSites() throws Exception {
		File s1 = tmp.newFile("s1.txt");
		File s2 = tmp.newFile("s2.txt");
		// chr1:100 differs (9/10 against 1/10), chr1:200 doesn't, chr1:300 is in one sample only
		Files.writeString(s1.toPath(), "chr1:100\t10\t0.9\nchr1:200\t10\t0.5\nchr1:300\t10\t0.2\n");
		Files.writeString(s2.toPath(), "chr1:100\t10\t0.1\nchr1:200\t10\t0.5\n");
		String out = new File(tmp.getRoot(), "dmr").getPath();

		DMRCaller.main(new String[] {"-1", s1.getPath(), "-2", s2.getPath(), "-pval", "0.01", "-out", out});

		List<String> lines = Files.readAllLines(new File(out + ".cpg.2").toPath());
		assertEquals(1, lines.size());
		assertEquals("chr1:100\t9\t10\t1\t10", lines.get(0).substring(0, lines.get(0).indexOf("\t9.0")));
		assertEquals("1", lines.get(0).substring(lines.get(0).lastIndexOf('\t') + 1));
	}
}
