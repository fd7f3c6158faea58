package ch.lorleto.cr7_01.foliomodel;

public class NextStateOverlayAction extends OverlayAction {
	/**
	 * True by default; an isForwardDirection="false" attribute reverses it.
	 */
	public boolean isForwardDirection = true;
	public boolean stopAtEnd;
}
