/*
 * Lets an overlay hand out the OverlayTracker that records its analytics events.
 */
package ch.lorleto.cr7_01.analytics.overlays;

public interface ITrackableOverlay {
	OverlayTracker getTracker();
}
