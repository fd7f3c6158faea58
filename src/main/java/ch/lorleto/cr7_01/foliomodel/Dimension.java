/*
 * Pixel size of an asset, compared by value.
 */
package ch.lorleto.cr7_01.foliomodel;

import java.io.Serializable;

/**
 * A size in pixels, equal by value.
 */
public class Dimension implements Serializable {

	private static final long serialVersionUID = 1L;

	public int width;
	public int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Dimension && ((Dimension) obj).width == width && ((Dimension) obj).height == height;
	}

	@Override
	public int hashCode() {
		// Example: 3x4 hashes to 3*31+4 = 97. Sizes that are equal under equals always get equal
		// hashes.
		return width * 31 + height;
	}
}
