package ch.lorleto.cr7_01.foliomodel;

import java.io.Serializable;

/**
 * The screen size a folio rendition is made for: portrait is narrow x wide, landscape wide x narrow.
 */
public class TargetDimension implements Serializable {

	private static final long serialVersionUID = 1L;

	public int narrowDimension;
	public int wideDimension;

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TargetDimension && ((TargetDimension) obj).narrowDimension == narrowDimension
				&& ((TargetDimension) obj).wideDimension == wideDimension;
	}

	@Override
	public int hashCode() {
		return wideDimension * 31 + narrowDimension;
	}

	/**
	 * The rendition as the server names it: "wide x narrow", e.g. "1024x768".
	 */
	@Override
	public String toString() {
		return wideDimension + "x" + narrowDimension;
	}
}
