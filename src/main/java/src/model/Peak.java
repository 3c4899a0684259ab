package src.model;

/**
 * A location with the height of its highest point and that point's position.
 */
public class Peak extends GenomicLocation {

	private float height;
	private int maxPos;

	public Peak(String chr, int id, int start, int end, float height, int maxPos, String[] misc) {
		super(chr, id, start, end, misc);
		this.height = height;
		this.maxPos = maxPos;
	}

	public float getHeight() {
		return height;
	}

	public int getMaxPos() {
		return maxPos;
	}
}
