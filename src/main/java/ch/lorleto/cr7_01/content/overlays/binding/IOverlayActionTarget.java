package ch.lorleto.cr7_01.content.overlays.binding;

import ch.lorleto.cr7_01.foliomodel.OnEventOverlayBinding;
import ch.lorleto.cr7_01.foliomodel.OverlayAction;

/**
 * An overlay view that actions can be run on.
 */
public interface IOverlayActionTarget {

	/**
	 * Told when an action has finished (done, e.g. after the last loop of a slideshow) or was
	 * stopped before (cancel), so the actions bound after it run or are dropped.
	 */
	interface ExecutionDelegate {
		void done();

		void cancel();
	}

	void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type triggeringEvent);
}
