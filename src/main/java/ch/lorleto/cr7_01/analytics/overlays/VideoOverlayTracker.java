/*
 * Adds video events to overlay tracking, with the overlay type fixed to VIDEO. A video start is
 * sent only once until trackVideoStop re-arms it, while pauses and resumes are sent on every call.
 * Each event carries the offset that the caller passes in.
 */
package ch.lorleto.cr7_01.analytics.overlays;

import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.foliomodel.Overlay;
import ch.lorleto.cr7_01.foliomodel.parser.OverlayType;
import ch.lorleto.cr7_01.model.Article;

public class VideoOverlayTracker extends OverlayTracker {

	/**
	 * True when the next trackVideoStart should be reported. It is cleared on send and set again
	 * by trackVideoStop.
	 */
	private boolean _shouldSendVideoStart;
	
	public VideoOverlayTracker(TrackerService trackerService, Overlay overlay, Article article) {
		super(trackerService, overlay, article, OverlayType.VIDEO);
		_shouldSendVideoStart = true;
	}

	public void trackVideoStart(int videoLength, int currentOffset) {
		if (_shouldSendVideoStart) {
			_shouldSendVideoStart = false;
			_trackerService.trackFolioVideoOverlayStarted(_overlayName,	_stackIndex, _screenIndex, videoLength, currentOffset);
		}
	}
	
	public void trackVideoStop(int currentOffset) {
		_shouldSendVideoStart = true;
		// Mirrors trackStop, so the next automatic trackStart starts the parent chain again.
		_parentTrackStartEvaluated = false;
		_trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex, currentOffset);
	}
	
	public void trackVideoPause(int currentOffset) {
		_trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex, currentOffset);
	}
	
	public void trackVideoResume(int currentOffset) {
		_trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex, currentOffset);
	}

		
}
