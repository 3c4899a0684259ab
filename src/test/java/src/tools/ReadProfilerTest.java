package src.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadProfilerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesCoverageDistributionAndRandomProfiles() throws Exception {
		File dir = tmp.getRoot();
		File reads = tmp.newFolder("reads");
		File chr = tmp.newFile("chr.txt");
		Files.writeString(chr.toPath(), "c1\t1000\nc2\t500\n");
		// the repeated read counts once (dups N); the minus-strand read's fragment starts at
		// 60-20+1 = 41; c3 has no length and is passed over
		Files.writeString(new File(reads, "a.txt").toPath(),
				"c1\t1\t10\t+\nc1\t1\t10\t+\nc1\t50\t60\t-\nc1\t55\t65\t+\nc2\t100\t110\t+\nc3\t1\t5\t+\n");

		ReadProfiler.main(new String[] {"-i", dir.getPath(), "-xset", "20", "-dups", "N", "-bin", "100", "-chr", chr.getPath(), "-rndm"});

		List<String> coverage = Files.readAllLines(new File(dir, "profile/coverage.dat").toPath());
		assertEquals(1001, coverage.size());
		assertEquals("0\t1426\t1500.0", coverage.get(0));
		assertEquals("1\t68\t74.0", coverage.get(1));
		assertEquals("2\t6\t6.0", coverage.get(2));
		assertEquals("3\t0\t0.0", coverage.get(3));
		assertEquals(10, Files.readAllLines(new File(dir, "randomProfile/c1.profile").toPath()).size());
		assertEquals(5, Files.readAllLines(new File(dir, "randomProfile/c2.profile").toPath()).size());
	}

	@Test
	public void dupsYCountsEveryCopy() throws Exception {
		File dir = tmp.getRoot();
		File chr = tmp.newFile("chr.txt");
		Files.writeString(chr.toPath(), "c1\t100\n");
		Files.writeString(new File(tmp.newFolder("reads"), "a.txt").toPath(), "c1\t1\t10\t+\nc1\t1\t10\t+\n");

		ReadProfiler.main(new String[] {"-i", dir.getPath(), "-xset", "20", "-dups", "Y", "-chr", chr.getPath()});

		List<String> coverage = Files.readAllLines(new File(dir, "profile/coverage.dat").toPath());
		assertEquals("1\t0\t20.0", coverage.get(1));
		assertEquals("2\t20\t20.0", coverage.get(2));
	}
}
