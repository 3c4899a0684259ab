package src.model;

/**
 * A location on a chromosome; start and end are 1-based and inclusive. equals and hashCode stay
 * Object's, since locations are used as map keys by identity.
 */
public class GenomicLocation {

	private String chr;
	private int id;
	private int start;
	private int end;
	private String[] misc;

	public GenomicLocation(String chr, int id, int start, int end, String[] misc) {
		this.chr = chr;
		this.id = id;
		this.start = start;
		this.end = end;
		this.misc = misc;
	}

	public String getChr() {
		return chr;
	}

	public int getId() {
		return id;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	/**
	 * The columns that followed the coordinates in the input.
	 */
	public String[] getMisc() {
		return misc;
	}
}
