package src.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

import src.model.GenomicLocation;

public class UtilTest {

	private static Map<String, List<GenomicLocation>> map(GenomicLocation... locations) {
		Map<String, List<GenomicLocation>> map = new HashMap<String, List<GenomicLocation>>();
		for (GenomicLocation location : locations)
			map.computeIfAbsent(location.getChr(), k -> new ArrayList<GenomicLocation>()).add(location);
		return map;
	}

	@Test
	public void randomizedLocationsKeepTheirLengthInsideTheLimits() {
		String[] misc = {"x"};
		GenomicLocation shortPeak = new GenomicLocation("1", 7, 5, 15, misc);
		GenomicLocation longPeak = new GenomicLocation("1", 8, 5, 65, misc);
		GenomicLocation tooLong = new GenomicLocation("1", 9, 1, 500, misc);
		GenomicLocation noLimits = new GenomicLocation("2", 10, 5, 15, misc);
		Map<String, List<GenomicLocation>> limits = map(new GenomicLocation("1", 1, 100, 300, null),
				new GenomicLocation("1", 2, 1000, 1010, null));
		Random r = new Random(5);
		boolean shortInSecondLimit = false;
		for (int i = 0; i < 200; i++) {
			Map<String, List<GenomicLocation>> moved = Util.randomizePeaks(map(shortPeak, longPeak, tooLong, noLimits), limits, r);
			GenomicLocation s = moved.get("1").get(0);
			GenomicLocation l = moved.get("1").get(1);
			assertEquals(7, s.getId());
			assertArrayEquals(misc, s.getMisc());
			assertEquals(10, s.getEnd() - s.getStart());
			assertTrue(s.getStart() >= 100 && s.getEnd() <= 300 || s.getStart() == 1000 && s.getEnd() == 1010);
			shortInSecondLimit |= s.getStart() == 1000;
			assertTrue(l.getStart() >= 100 && l.getEnd() <= 300 && l.getEnd() - l.getStart() == 60);
			assertSame(tooLong, moved.get("1").get(2));
			assertSame(noLimits, moved.get("2").get(0));
		}
		assertTrue(shortInSecondLimit);
	}
}
