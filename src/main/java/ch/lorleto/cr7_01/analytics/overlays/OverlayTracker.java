/*
 * Reports one overlay's view, start and stop to TrackerService, tagged with the overlay id, type,
 * article index and screen index. The constructor injects FolioViewUtils through the application
 * graph and then derives the screen index from the overlay's position. A start that the user did
 * not trigger first starts the parent chain, once per start/stop cycle.
 * setOwnTrackingEnabled(false) silences this tracker's own start and stop events but keeps that
 * forwarding to parents.
 */
package ch.lorleto.cr7_01.analytics.overlays;

import android.graphics.Rect;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.foliomodel.Dimension;
import ch.lorleto.cr7_01.foliomodel.LayoutType;
import ch.lorleto.cr7_01.foliomodel.Overlay;
import ch.lorleto.cr7_01.foliomodel.parser.OverlayType;
import ch.lorleto.cr7_01.folioview.controller.FolioViewUtils;
import ch.lorleto.cr7_01.model.Article;

import javax.inject.Inject;

/**
 * Tracks overlay state (displayed, started, stopped, etc.)
 */
public class OverlayTracker {

	@Inject FolioViewUtils _folioViewUtils;
	
	protected TrackerService _trackerService;
	protected String _overlayName;
	protected OverlayType _overlayType;
	protected OverlayTracker _parent;
	/**
	 * Becomes true on the first trackStart and false on trackStop. Parents are therefore started
	 * at most once between stops.
	 */
	protected boolean _parentTrackStartEvaluated;
	protected boolean _ownTrackingEnabled;
	protected int _stackIndex;
	protected int _screenIndex;
	
	public OverlayTracker(TrackerService trackerService, Overlay overlay, Article article, OverlayType overlayType) {
		_overlayName = overlay.id;
		_overlayType = overlayType;
		_trackerService = trackerService;
		_ownTrackingEnabled = true;
		_parentTrackStartEvaluated = false;
		_stackIndex = article.getIndex();
		// Must come before computeScreenIndex, which reads _folioViewUtils and would hit null
		// without injection.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_screenIndex = computeScreenIndex(overlay, article);
		
	}
	
	protected int computeScreenIndex(Overlay overlay, Article article) {
		int screenIndex;
		// A smooth-scrolling article counts as a single screen, so its index is always 0.
		if (_folioViewUtils.isCurrentArticleSmoothscrolling(article)) {
			screenIndex = 0; 					
		} else {
			Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, article);			
			Dimension folioDimension = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());
			// Integer division picks the screen holding the overlay's centre along the paging
			// axis. For example, a horizontal layout with centreX 2500 and folio width 1024 gives
			// 2500 / 1024 = 2, the third screen.
			if (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.VERTICAL) {
				screenIndex = overlayBounds.centerY() / folioDimension.height;
			} else {
				screenIndex = overlayBounds.centerX() / folioDimension.width;
			}
		}
		return screenIndex;
	}
	

	public void trackView() {
		_trackerService.trackFolioOverlayView(_overlayName, _overlayType, _stackIndex, _screenIndex);		
	}

	public void trackStart(boolean userInitiated) {
		// User-initiated starts never reach the parent. Otherwise the parent gets
		// trackStart(false), which climbs the chain until a tracker has no parent or has already
		// been evaluated.
		if (!_parentTrackStartEvaluated && !userInitiated) {
			if (_parent!=null) {
				_parent.trackStart(false);
			} 
		}
		_parentTrackStartEvaluated = true;
		doOwnTrackStart(userInitiated);
	}

	public void trackStart() {
		trackStart(false);
	}
	
	protected void doOwnTrackStart(boolean userInitiated) {
		if (_ownTrackingEnabled) {
			_trackerService.trackFolioOverlayStarted(_overlayName, _overlayType, _stackIndex, _screenIndex, userInitiated);
		}
	}

	public void trackStop() {
		// Only resets the flag so that the next automatic start propagates again; the parent is
		// not stopped.
		_parentTrackStartEvaluated = false;
		
		if (_ownTrackingEnabled) {
			_trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
		}
	}
	
	public TrackerService getTrackerService() {
		return _trackerService;
	}
	
	public OverlayTracker getParent() {
		return _parent;
	}

	/**
	 * If the parent is set, a start that is not user initiated is also tracked for the parent overlay
	 * 
	 * @param parent overlay is the parent overlay.
	 */
	public void setParent(OverlayTracker parent) {
		this._parent = parent;
	}
	
	/**
	 * Even when disabled, trackStart still forwards to the parent.
	 */
	public void setOwnTrackingEnabled(boolean status) {
		this._ownTrackingEnabled = status;
	}
	
}
