package ch.lorleto.cr7_01.foliomodel;

import android.graphics.Rect;

public class ScrollableFrameOverlay extends Overlay {
	public String contentDescriptionForAutomation;
	/** [horizontal chunk][vertical chunk] = the overlays touching that chunk of one frame size. */
	public Overlay[][][] portraitOverlayChunkGrid;
	public Overlay[][][] landscapeOverlayChunkGrid;
	/** The scrolled content, relative to the frame origin. */
	public Rect portraitScrollableBounds;
	public Rect landscapeScrollableBounds;
	public boolean showScrollIndicators;

	public ScrollableFrameOverlay(String id) {
		super(id);
	}
}
