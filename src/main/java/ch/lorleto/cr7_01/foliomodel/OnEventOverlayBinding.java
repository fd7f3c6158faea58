package ch.lorleto.cr7_01.foliomodel;

/**
 * When the overlay that owns this binding dispatches an event of this type, the action runs.
 */
public class OnEventOverlayBinding implements IOverlayBinding {
	public Type type;
	public OverlayAction action;

	public OnEventOverlayBinding(Type type) {
		this.type = type;
	}

	public enum Type {
		CLICK,
		DOUBLECLICK,
		ENTERVIEW
	}
}
