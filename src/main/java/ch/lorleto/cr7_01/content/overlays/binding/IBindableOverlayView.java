package ch.lorleto.cr7_01.content.overlays.binding;

import ch.lorleto.cr7_01.content.overlays.IOverlayView;
import ch.lorleto.cr7_01.foliomodel.MatchOverlayBinding;
import ch.lorleto.cr7_01.foliomodel.OnEventOverlayBinding;
import ch.lorleto.cr7_01.signal.Signal;

/**
 * An overlay view that takes part in bindings: it sends events (tap, double tap, enter view) and
 * property changes out to the {@link OverlayBindingActionService} and gets match results back.
 */
public interface IBindableOverlayView extends IOverlayView {

	/**
	 * Something happened on the view; the service runs the actions bound to this type.
	 */
	class Event {
		public OnEventOverlayBinding.Type type;
		public IBindableOverlayView view;
	}

	/**
	 * A property of the view changed (a multi-state overlay sends "state" = the current state id).
	 */
	class PropertyChange {
		public String name;
		public Object value;
		public IBindableOverlayView view;
	}

	Signal<Event> getEventSignal();

	Signal<PropertyChange> getPropertyChangeSignal();

	/**
	 * Registers nested bindable views (e.g. the children of each state) with the service.
	 */
	void registerChildrenForBinding(OverlayBindingActionService service);

	void unregisterChildrenForBinding(OverlayBindingActionService service);

	/**
	 * Tells the view whether the watched property now matches the binding's value.
	 */
	void handleMatch(MatchOverlayBinding binding, boolean isMatch);
}
