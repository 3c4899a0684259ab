package src.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import src.model.GenomicLocation;
import src.model.Peak;

/**
 * Readers of genomic locations from files and databases, and their randomization. Coordinates are
 * 1-based and inclusive; every list in the returned maps is an ArrayList.
 */
public class Util {

	/**
	 * The fields of each non-blank line of a file. A file that can't be read prints its error and
	 * gives no lines.
	 */
	static List<String[]> readFields(String fileName, String sep) {
		try {
			return readFields(new BufferedReader(new FileReader(fileName)), sep);
		} catch (IOException e) {
			System.out.println(e);
			return new ArrayList<String[]>();
		}
	}

	static List<String[]> readFields(BufferedReader br, String sep) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		String line = null;
		while ((line = br.readLine()) != null)
			if (!line.trim().isEmpty())
				rows.add(line.trim().split(sep));
		br.close();
		return rows;
	}

	private static String stripChr(String chr) {
		return chr.replaceFirst("^chr", "");
	}

	private static void add(Map<String, List<GenomicLocation>> chrToLocations, GenomicLocation location) {
		chrToLocations.computeIfAbsent(location.getChr(), k -> new ArrayList<GenomicLocation>()).add(location);
	}

	/**
	 * Lines of name TAB length, with the chr prefix stripped from the names.
	 */
	public static Map<String, Integer> readChromosomeSizes(String fileName) {
		Map<String, Integer> chrSize = new HashMap<String, Integer>();
		for (String[] f : readFields(fileName, "\t"))
			chrSize.put(stripChr(f[0]), Integer.valueOf(f[1]));
		return chrSize;
	}

	/**
	 * Lines of chr TAB start TAB end [TAB more columns], the chr prefix stripped; the more columns
	 * are the location's misc and its id is its line number.
	 */
	public static Map<String, GenomicLocation[]> readChrStartEndFile(String fileName) {
		Map<String, GenomicLocation[]> chrToRegions = new HashMap<String, GenomicLocation[]>();
		for (Map.Entry<String, List<GenomicLocation>> e : readLocations(fileName, true).entrySet())
			chrToRegions.put(e.getKey(), e.getValue().toArray(new GenomicLocation[0]));
		return chrToRegions;
	}

	/**
	 * The same format as readChrStartEndFile, chromosome names as written.
	 */
	public static Map<String, List<GenomicLocation>> load_bed_from_file(String fileName) {
		return readLocations(fileName, false);
	}

	private static Map<String, List<GenomicLocation>> readLocations(String fileName, boolean stripChr) {
		Map<String, List<GenomicLocation>> chrToLocations = new HashMap<String, List<GenomicLocation>>();
		int id = 0;
		for (String[] f : readFields(fileName, "\t")) {
			if (stripChr)
				f[0] = stripChr(f[0]);
			add(chrToLocations, toLocation(f, ++id));
		}
		return chrToLocations;
	}

	private static GenomicLocation toLocation(String[] f, int id) {
		return new GenomicLocation(f[0], id, Integer.parseInt(f[1]), Integer.parseInt(f[2]), Arrays.copyOfRange(f, 3, f.length));
	}

	/**
	 * A row of id, chr, start, end, height, maxPos [, misc...] as a Peak. With flankWidth > -1 the
	 * peak becomes the window maxPos +/- flankWidth, clipped to 1..the chromosome's length.
	 */
	private static Peak toPeak(String[] f, int flankWidth, Map<String, String> chrToLength) {
		int start = Integer.parseInt(f[2]);
		int end = Integer.parseInt(f[3]);
		int maxPos = Integer.parseInt(f[5]);
		if (flankWidth > -1) {
			String length = chrToLength.get(f[1]);
			start = Math.max(1, maxPos - flankWidth);
			end = maxPos + flankWidth;
			if (length != null)
				end = Math.min(end, Integer.parseInt(length.trim()));
		}
		return new Peak(f[1], Integer.parseInt(f[0]), start, end, Float.parseFloat(f[4]), maxPos, Arrays.copyOfRange(f, 6, f.length));
	}

	/**
	 * The shortest and the longest region length.
	 */
	public static int[] getRegionsLength(Map<String, GenomicLocation[]> chrToRegions) {
		int[] regionLength = {Integer.MAX_VALUE, 0};
		for (GenomicLocation[] regions : chrToRegions.values())
			for (GenomicLocation region : regions) {
				int length = region.getEnd() - region.getStart() + 1;
				regionLength[0] = Math.min(regionLength[0], length);
				regionLength[1] = Math.max(regionLength[1], length);
			}
		return regionLength;
	}

	/**
	 * Sorted fragment starts per chromosome from every file in the folder (those ending in
	 * fileSuffix, when it is given), one aligned read a line: chr start end strand. A fragment
	 * starts at start + shift on +, at end - xsetLength + 1 - shift on -, kept within the
	 * chromosome. With dups N a read repeated on the same strand counts once.
	 */
	public static Map<String, int[]> getChrToXsetStartsMap(Map<String, List<GenomicLocation>> chrToLengthMap,
			String readsDirName, String fileSuffix, int xsetLength, char dups, int shift) {
		Map<String, List<Integer>> chrToStarts = new HashMap<String, List<Integer>>();
		Set<String> reads = new HashSet<String>();
		for (File file : new File(readsDirName).listFiles()) {
			if (fileSuffix != null && !file.getName().endsWith(fileSuffix))
				continue;
			for (String[] f : readFields(file.getPath(), "\t")) {
				List<GenomicLocation> chrLength = chrToLengthMap.get(f[0]);
				if (chrLength == null || (dups == 'N' && !reads.add(String.join("\t", Arrays.copyOf(f, 4)))))
					continue;
				int start = f[3].equals("-") ? Integer.parseInt(f[2]) - xsetLength + 1 - shift : Integer.parseInt(f[1]) + shift;
				start = Math.max(1, Math.min(start, chrLength.get(0).getEnd()));
				chrToStarts.computeIfAbsent(f[0], k -> new ArrayList<Integer>()).add(start);
			}
		}
		Map<String, int[]> chrToReadStarts = new HashMap<String, int[]>();
		for (Map.Entry<String, List<Integer>> e : chrToStarts.entrySet())
			chrToReadStarts.put(e.getKey(), e.getValue().stream().mapToInt(Integer::intValue).sorted().toArray());
		return chrToReadStarts;
	}

	/**
	 * The first two fields of each line.
	 */
	public static Map<String, String> readMap(String fileName, String sep) {
		Map<String, String> map = new HashMap<String, String>();
		for (String[] f : readFields(fileName, sep))
			map.put(f[0], f[1]);
		return map;
	}

	/**
	 * Each chromosome as one location 1..length.
	 */
	public static Map<String, List<GenomicLocation>> getGenomicLoactionFromChrLength(Map<String, String> chrToLength) {
		Map<String, List<GenomicLocation>> chrToLocations = new HashMap<String, List<GenomicLocation>>();
		int id = 0;
		for (Map.Entry<String, String> e : chrToLength.entrySet())
			add(chrToLocations, new GenomicLocation(e.getKey(), ++id, 1, Integer.parseInt(e.getValue().trim()), new String[]{}));
		return chrToLocations;
	}

	/**
	 * Peaks from lines of id chr start end height maxPos [misc...], as OverlapLocator writes them.
	 */
	public static Map<String, List<GenomicLocation>> load_peak_from_file(String fileName) {
		return load_peak_from_file_with_window_flank(fileName, -1, null);
	}

	public static Map<String, List<GenomicLocation>> load_peak_from_file_with_window_flank(String fileName,
			int flankWidth, Map<String, String> chrToLength) {
		Map<String, List<GenomicLocation>> peaks = new HashMap<String, List<GenomicLocation>>();
		for (String[] f : readFields(fileName, "\t"))
			add(peaks, toPeak(f, flankWidth, chrToLength));
		return peaks;
	}

	/**
	 * Peaks from the rows of the query, with the columns of load_peak_from_file.
	 */
	public static Map<String, List<GenomicLocation>> getChrToPeaks(String server, String port, String user,
			String passwd, String db, String query) throws SQLException {
		return getChrToPeaksWithWindowFlank(server, port, user, passwd, db, query, -1, null);
	}

	public static Map<String, List<GenomicLocation>> getChrToPeaksWithWindowFlank(String server, String port,
			String user, String passwd, String db, String query, int flankWidth, Map<String, String> chrToLength)
			throws SQLException {
		Map<String, List<GenomicLocation>> peaks = new HashMap<String, List<GenomicLocation>>();
		for (String[] f : queryRows(server, port, user, passwd, db, query))
			add(peaks, toPeak(f, flankWidth, chrToLength));
		return peaks;
	}

	/**
	 * Locations from the rows chr, start, end of a query that names its schema.
	 */
	public static Map<String, List<GenomicLocation>> getChrToGenomicLocation(String server, String port,
			String user, String passwd, String query) throws SQLException {
		Map<String, List<GenomicLocation>> chrToLocations = new HashMap<String, List<GenomicLocation>>();
		int id = 0;
		for (String[] f : queryRows(server, port, user, passwd, "", query))
			add(chrToLocations, toLocation(f, ++id));
		return chrToLocations;
	}

	private static List<String[]> queryRows(String server, String port, String user, String passwd, String db,
			String query) throws SQLException {
		List<String[]> rows = new ArrayList<String[]>();
		try (Connection connection = DriverManager.getConnection("jdbc:mariadb://" + server + ":" + port + "/" + db, user, passwd);
				Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery(query)) {
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				String[] row = new String[columns];
				for (int i = 0; i < columns; i++)
					row[i] = rs.getString(i + 1);
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * Each location moved to a uniformly random place of its own length inside the limits of its
	 * chromosome, keeping its id, chr and misc. One that fits in no limit stays where it is.
	 */
	public static Map<String, List<GenomicLocation>> randomizePeaks(Map<String, List<GenomicLocation>> peaks,
			Map<String, List<GenomicLocation>> limits, Random r) {
		Map<String, List<GenomicLocation>> randomized = new HashMap<String, List<GenomicLocation>>();
		for (Map.Entry<String, List<GenomicLocation>> e : peaks.entrySet()) {
			List<GenomicLocation> chrLimits = limits.getOrDefault(e.getKey(), new ArrayList<GenomicLocation>());
			List<GenomicLocation> moved = new ArrayList<GenomicLocation>();
			for (GenomicLocation peak : e.getValue())
				moved.add(randomPlace(peak, chrLimits, r));
			randomized.put(e.getKey(), moved);
		}
		return randomized;
	}

	private static GenomicLocation randomPlace(GenomicLocation peak, List<GenomicLocation> limits, Random r) {
		int length = peak.getEnd() - peak.getStart() + 1;
		long places = 0;
		for (GenomicLocation limit : limits)
			places += Math.max(0, limit.getEnd() - limit.getStart() + 2 - length);
		long place = (long) (r.nextDouble() * places);
		for (GenomicLocation limit : limits) {
			int n = Math.max(0, limit.getEnd() - limit.getStart() + 2 - length);
			if (place < n) {
				int start = limit.getStart() + (int) place;
				return new GenomicLocation(peak.getChr(), peak.getId(), start, start + length - 1, peak.getMisc());
			}
			place -= n;
		}
		return peak;
	}
}
