package ch.lorleto.cr7_01.content.overlays;

import android.view.MotionEvent;

/**
 * Provides simple access to recent up and down motion events
 * 
 */
public interface MotionEventCache {
	/**
	 * Returns the most recent down event.
	 */
	MotionEvent retrieveLatestDownEventForConsumption();

	MotionEvent retrieveLatestUpEventForConsumption();
}
