/*
 * Writes a genome of two chromosomes both as a folder of per-chromosome FASTA files and as one
 * multi-FASTA file, plus a locations file, then runs MFAGenerator.main with common options
 * followed by each test's own options and reads the FASTA it writes.
 */
package src.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MFAGeneratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private List<String> run(String... args) throws Exception {
		File dir = tmp.getRoot();
		File genome = new File(dir, "genome");
		genome.mkdir();
		// chr1 is AACCGGTTAC then GTACGTAAAA, 20 bases; chr2 has 10 bases and a header with text
		// after its name.
		Files.writeString(new File(genome, "chr1.fa").toPath(), ">chr1\nAACCGGTTAC\nGTACGTAAAA\n");
		Files.writeString(new File(genome, "chr2.fa").toPath(), ">chr2 second\nTTTTGAGGCC\n");
		Files.writeString(new File(dir, "genome.mfa").toPath(), ">chr1\nAACCGGTTAC\nGTACGTAAAA\n>chr2 second\nTTTTGAGGCC\n");
		// The second location has strand -1, which the tests expect to be reverse-complemented
		// like a minus strand.
		Files.writeString(new File(dir, "loc.txt").toPath(), "chr1\t3\t6\tfirst\t+\nchr2\t5\t8\tsecond\t-1\n");
		String out = new File(dir, "out.fa").getPath();
		String[] common = {"-i", dir + "/loc.txt", "-o", out, "-S", "5"};
		// copyOf pads the array with nulls, and arraycopy then replaces them with the test's
		// options after the common ones.
		String[] all = Arrays.copyOf(common, common.length + args.length);
		System.arraycopy(args, 0, all, common.length, args.length);
		MFAGenerator.main(all);
		return Files.readAllLines(new File(out).toPath());
	}

	@Test
	public void extractsFromAGenomeFolderReverseComplementingTheMinusStrand() throws Exception {
		// chr2 5..8 is GAGG, reverse-complemented CCTC
		assertEquals(Arrays.asList(">chr1:3-6", "ccgg", ">chr2:5-8", "cctc"), run("-genomeDir", tmp.getRoot() + "/genome"));
	}

	@Test
	public void extractsFromAGenomeMfaWithNamesAsHeaders() throws Exception {
		assertEquals(Arrays.asList(">first", "ccgg", ">second", "cctc"), run("-genomeMFA", tmp.getRoot() + "/genome.mfa", "-id"));
	}

	@Test
	public void clipsEndsToTheSizesAndDropsLocationsStartingPastThem() throws Exception {
		// chr1 3..6 starts past its 2 bases; chr2 5..8 is clipped to 5..6, GA reverse-complemented TC
		Files.writeString(new File(tmp.getRoot(), "sizes.txt").toPath(), "1\t2\n2\t6\n");
		// The sizes file names chromosomes without the chr prefix, and the sizes still apply to
		// chr1 and chr2.
		assertEquals(Arrays.asList(">chr2:5-6", "tc"), run("-genomeDir", tmp.getRoot() + "/genome", "-chrFile", tmp.getRoot() + "/sizes.txt"));
	}

	@Test
	public void keepsOneChromosomeAndShiftsBedStarts() throws Exception {
		// -chr chr1 keeps only chr1, and -B shifts the start by one, so 3..6 becomes 4..6, CGG.
		assertEquals(Arrays.asList(">chr1:4-6", "cgg"), run("-genomeMFA", tmp.getRoot() + "/genome.mfa", "-chr", "chr1", "-B"));
	}
}
