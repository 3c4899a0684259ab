package src.model;

/**
 * A pair of locations, one from each set, that share bases.
 */
public class Overlap {

	private GenomicLocation peak1;
	private GenomicLocation peak2;

	public Overlap(GenomicLocation peak1, GenomicLocation peak2) {
		this.peak1 = peak1;
		this.peak2 = peak2;
	}

	public GenomicLocation getPeak1() {
		return peak1;
	}

	public GenomicLocation getPeak2() {
		return peak2;
	}

	/**
	 * The number of bases the two closed intervals share: [10,20] and [20,30] share 1, disjoint
	 * ones 0.
	 */
	public int getOverlapLength() {
		return Math.max(0, Math.min(peak1.getEnd(), peak2.getEnd()) - Math.max(peak1.getStart(), peak2.getStart()) + 1);
	}

	/**
	 * True when one location lies wholly inside the other.
	 */
	public boolean isCompleteOverlap() {
		return (peak1.getStart() >= peak2.getStart() && peak1.getEnd() <= peak2.getEnd())
				|| (peak2.getStart() >= peak1.getStart() && peak2.getEnd() <= peak1.getEnd());
	}
}
