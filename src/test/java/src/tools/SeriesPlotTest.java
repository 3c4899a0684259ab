package src.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SeriesPlotTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesAPng() throws Exception {
		File png = new File("test.png");
		try {
			SeriesPlot.main(new String[] {});
			byte[] head = Arrays.copyOf(Files.readAllBytes(png.toPath()), 4);
			assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
		} finally {
			png.delete();
		}
	}

	@Test
	public void svgDrawsTheSeries() throws Exception {
		String fname = new File(tmp.getRoot(), "plot.svg").getPath();
		new SeriesPlot("squares", "x", "y").addSeries(new double[] {1, 2, 3}, new double[] {1, 4, 9}, "sq").svg(fname, 400, 300);

		String svg = Files.readString(new File(fname).toPath());
		assertTrue(svg.contains("<svg"));
		assertTrue(svg.contains(">squares<"));
		// three points, two segments in the first series' colour
		assertEquals(2, svg.split("stroke:rgb\\(255,85,85\\)", -1).length - 1);
	}
}
