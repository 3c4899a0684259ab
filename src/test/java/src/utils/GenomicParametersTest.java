package src.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import src.model.GenomicLocation;

public class GenomicParametersTest {

	@Test
	public void knownSpeciesGivesLengthsWithoutChrPrefix() {
		Map<String, List<GenomicLocation>> hg19 = GenomicParameters.getChrLength("hg19");
		assertEquals(1, hg19.get("1").get(0).getStart());
		assertEquals(249250621, hg19.get("1").get(0).getEnd());
		assertEquals(171031299, GenomicParameters.getChrLength("mm10", "\t").get("X").get(0).getEnd());
	}

	@Test
	public void unknownSpeciesGivesNull() {
		assertNull(GenomicParameters.getChrLength("xx1"));
	}
}
