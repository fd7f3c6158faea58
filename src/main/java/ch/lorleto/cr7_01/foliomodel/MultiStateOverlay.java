package ch.lorleto.cr7_01.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A container that shows one of its states at a time (slideshows and interactive state graphics).
 */
public class MultiStateOverlay extends Overlay {
	public boolean circularViewEnabled;
	public boolean hiddenUntilTriggered;
	public String contentDescriptionForAutomation;
	/** Null means the first state. */
	public State defaultState;
	/** In ms. */
	public int stateTransitionDuration;
	/** Keyed by State.id, in state order. */
	public LinkedHashMap<String, State> states = new LinkedHashMap<String, State>();
	public SwipeBehavior swipeBehavior = SwipeBehavior.NONE;

	public MultiStateOverlay(String id) {
		super(id);
	}

	public static class State {
		public String id;
		/** An empty list means the state is absent in that orientation. */
		public List<Overlay> portraitChildren = new ArrayList<Overlay>();
		public List<Overlay> landscapeChildren = new ArrayList<Overlay>();

		public State(String id) {
			this.id = id;
		}
	}

	public enum SwipeBehavior {
		NONE,
		HORIZONTAL,
		HORIZONTAL_REVERSE,
		VERTICAL,
		VERTICAL_REVERSE
	}
}
