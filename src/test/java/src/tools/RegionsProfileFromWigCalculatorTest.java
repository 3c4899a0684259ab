package src.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegionsProfileFromWigCalculatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private List<String> run(String bin, String file) throws Exception {
		File dir = tmp.getRoot();
		Files.writeString(new File(dir, "sizes.txt").toPath(), "chr1\t30\nchr2\t30\nchr3\t30\n");
		// chr1 holds 1 on 11..12, 2 on 13..14, 3 on 15..16; chr3 is read last; chr2 has no block
		Files.writeString(new File(dir, "sig.wig").toPath(),
				"track type=wiggle_0\nfixedStep chrom=chr1 start=11 step=2\n1\n2\n3\nfixedStep chrom=chr3 start=1 step=1\n7\n7\n");
		Files.writeString(new File(dir, "regions.txt").toPath(), "chr1\t10\t17\t1\tgA\nchr1\t10\t17\t-1\tgB\nchr2\t1\t8\t1\tgC\n");
		String out = new File(dir, "out" + bin).getPath();
		RegionsProfileFromWigCalculator.main(new String[] {"-w", dir + "/sig.wig", "-r", dir + "/regions.txt", "-o", out,
				"-c", dir + "/sizes.txt", "-n", "x", "-bin", bin, "-t", "Y"});
		return Files.readAllLines(new File(out, "x.regions.txt." + file).toPath());
	}

	@Test
	public void perBaseProfilesAndTotal() throws Exception {
		assertEquals(Arrays.asList("gA\t0.0 1.0 1.0 2.0 2.0 3.0 3.0 0.0 ", "gB\t0.0 3.0 3.0 2.0 2.0 1.0 1.0 0.0 ",
				"gC\t0 0 0 0 0 0 0 0 "), run("1", "profile"));
		assertEquals(Arrays.asList("0.0", "4.0", "4.0", "4.0", "4.0", "4.0", "4.0", "0.0"), run("1", "totalProfile"));
	}

	@Test
	public void binnedProfiles() throws Exception {
		assertEquals(Arrays.asList("gA 0.6666667 2.3333333 1.0", "gB 2.0 1.6666666 0.33333334", "gC 0 0 0"),
				run("3", "profile"));
	}

	@Test
	public void dropsBlocksOfChromosomesWithoutLengthAndTakesSignStrandsWhenBinned() throws Exception {
		File dir = tmp.getRoot();
		Files.writeString(new File(dir, "sizes.txt").toPath(), "chr1\t30\n");
		// chrU comes first and chrV after chr1; neither has a length
		Files.writeString(new File(dir, "sig.wig").toPath(), "fixedStep chrom=chrU start=1 step=1\n5\n"
				+ "fixedStep chrom=chr1 start=1 step=1\n1\n2\nfixedStep chrom=chrV start=1 step=1\n9\n9\n");
		Files.writeString(new File(dir, "regions.txt").toPath(), "chr1\t1\t4\t+\tgA\nchr1\t1\t4\t-\tgB\n");
		RegionsProfileFromWigCalculator.main(new String[] {"-w", dir + "/sig.wig", "-r", dir + "/regions.txt", "-o",
				dir.getPath(), "-c", dir + "/sizes.txt", "-bin", "2"});
		assertEquals(Arrays.asList("gA 1.5 0.0", "gB 0.0 1.5"),
				Files.readAllLines(new File(dir, "regions.txt.profile").toPath()));
	}
}
