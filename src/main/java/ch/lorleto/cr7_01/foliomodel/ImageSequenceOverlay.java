/*
 * Frame-animation overlay. It holds one ordered frame list per orientation, and each child element
 * of the list is read as one Asset.
 */
package ch.lorleto.cr7_01.foliomodel;

import java.util.ArrayList;
import java.util.List;

public class ImageSequenceOverlay extends Overlay {
	public boolean autoStart;
	/** In ms. */
	public int autoStartDelay;
	public boolean autoPlayStopAtLast;
	public boolean reverseImageOrder;
	public boolean tapEnabled;
	public String contentDescriptionForAutomation;
	public float framesPerSecond;
	/** Negative plays forever. */
	public int loopCount;
	/**
	 * Starts empty, so an absent portraitAssets element leaves an empty list rather than null.
	 */
	public List<Asset> portraitAssets = new ArrayList<Asset>();
	public List<Asset> landscapeAssets = new ArrayList<Asset>();

	public ImageSequenceOverlay(String id) {
		super(id);
	}
}
