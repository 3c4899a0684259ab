/*
 * Checks Overlap's count of shared bases on closed intervals and its containment test, each case
 * built from two locations on chromosome 1 with null misc.
 */
package src.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OverlapTest {

	private static Overlap overlap(int s1, int e1, int s2, int e2) {
		return new Overlap(new GenomicLocation("1", 1, s1, e1, null), new GenomicLocation("1", 2, s2, e2, null));
	}

	@Test
	public void lengthCountsSharedBasesOfClosedIntervals() {
		// For 100..200 against 190..300, the smaller end 200 minus the larger start 190, plus 1,
		// gives 11; for 10..20 against 21..30 the formula gives 0.
		assertEquals(11, overlap(100, 200, 190, 300).getOverlapLength());
		assertEquals(1, overlap(10, 20, 20, 30).getOverlapLength());
		assertEquals(0, overlap(10, 20, 21, 30).getOverlapLength());
		assertEquals(5, overlap(10, 20, 12, 16).getOverlapLength());
	}

	@Test
	public void completeWhenEitherLiesInsideTheOther() {
		assertTrue(overlap(10, 20, 12, 16).isCompleteOverlap());
		assertTrue(overlap(12, 16, 10, 20).isCompleteOverlap());
		assertTrue(overlap(10, 20, 10, 20).isCompleteOverlap());
		assertFalse(overlap(10, 20, 15, 25).isCompleteOverlap());
	}
}
