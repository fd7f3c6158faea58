package ch.lorleto.cr7_01.foliomodel;

public class ChangeStateOverlayAction extends OverlayAction {
	/** The id of the target state. */
	public String state;
}
