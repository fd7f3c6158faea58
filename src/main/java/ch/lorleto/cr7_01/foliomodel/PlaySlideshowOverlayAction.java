package ch.lorleto.cr7_01.foliomodel;

public class PlaySlideshowOverlayAction extends OverlayAction {
	public int delayInMs;
	/** 0 does nothing, negative plays forever. */
	public int loopCount;
	public boolean reverseDirection;
	public boolean stopAtEnd;
	/** A second trigger stops the playing slideshow. */
	public boolean toggle;
}
