package src.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import src.model.GenomicLocation;

/**
 * Chromosome lengths of the species whose tables ship as resources (genomes/SPECIES.genome:
 * hg18, hg19, mm8, mm10).
 */
public class GenomicParameters {

	public static Map<String, List<GenomicLocation>> getChrLength(String species) {
		return getChrLength(species, "\t");
	}

	/**
	 * Each chromosome, without its chr prefix, to a list whose first location is 1..length; null
	 * for a species without a table.
	 */
	public static Map<String, List<GenomicLocation>> getChrLength(String species, String sep) {
		InputStream in = GenomicParameters.class.getResourceAsStream("/genomes/" + species + ".genome");
		if (in == null)
			return null;
		Map<String, String> chrToLength = new HashMap<String, String>();
		try {
			for (String[] f : Util.readFields(new BufferedReader(new InputStreamReader(in)), sep))
				chrToLength.put(f[0].replaceFirst("^chr", ""), f[1]);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Util.getGenomicLoactionFromChrLength(chrToLength);
	}
}
