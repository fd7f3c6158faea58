package ch.lorleto.cr7_01.analytics.overlays;

import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.foliomodel.Overlay;
import ch.lorleto.cr7_01.foliomodel.parser.OverlayType;
import ch.lorleto.cr7_01.model.Article;

/**
 * Ensures that the start of an Overlay is not tracked twice. Some overlays are repeatedly "started" but should only be tracked once.  
 *
 */
public class OverlayStartTracker extends OverlayTracker {

	private boolean _isStartAlreadyTracked;

	public OverlayStartTracker(TrackerService trackerService, Overlay overlay, Article article, OverlayType overlayType) {
		super(trackerService, overlay, article, overlayType);
	}	

	@Override
	public void trackStart(boolean isUserInitiated) {
		// Only the first start after construction or after a tracked stop is forwarded. Later
		// starts are dropped.
		if (!_isStartAlreadyTracked) {
			_isStartAlreadyTracked = true;
			super.trackStart(isUserInitiated);
		}
	}

	@Override
	public void trackStop() {
		// A stop with no tracked start before it is dropped, so stop events always follow a
		// reported start.
		if (_isStartAlreadyTracked) {
			_isStartAlreadyTracked = false;
			super.trackStop();
		}
	}

	public boolean isStartAlreadyTracked() {
		return _isStartAlreadyTracked;
	}

	/**
	 * Setting this to true suppresses the next start without sending one.
	 */
	public void setStartAlreadyTracked(boolean isStartAlreadyTracked) {
		this._isStartAlreadyTracked = isStartAlreadyTracked;
	}

	
}
