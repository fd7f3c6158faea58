/*
 * Shows a web page as a touch-enabled overlay whose load state is driven by a lifecycle delegate
 * and whose touches are split between the page and a shared central gesture detector. The view
 * stays invisible until WebOverlayViewClient reports the page finished, and loading is skipped
 * once the page has loaded. Each touch sequence starts with a target of UNKNOWN, and events go to
 * the central detector until something sets the target to WEBVIEW. The cached down event is then
 * replayed to the WebView before later events. Copies of the latest down and up events are kept so
 * the gesture listener can replay taps into the page.
 */
package ch.lorleto.cr7_01.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.content.IContent;
import ch.lorleto.cr7_01.content.delegates.IContentLifecycle;
import ch.lorleto.cr7_01.content.overlays.IOverlayDataStore;
import ch.lorleto.cr7_01.content.overlays.MotionEventCache;
import ch.lorleto.cr7_01.content.overlays.OverlayLifecycleDelegate;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.WebviewOverlay;
import ch.lorleto.cr7_01.folioview.gesture.FolioViewGestureDetector;
import ch.lorleto.cr7_01.folioview.gesture.HasOnDoubleTapListener;
import ch.lorleto.cr7_01.folioview.gesture.HasOnGestureListener;
import ch.lorleto.cr7_01.folioview.gesture.OnGestureListener;
import ch.lorleto.cr7_01.folioview.gesture.VisibilityOverrider;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.NetworkUtils;
import ch.lorleto.cr7_01.utils.UriUtils;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;
import ch.lorleto.cr7_01.web.DpsWebChromeClient;

import javax.inject.Inject;

/**
 * A WebView shown as an overlay, which routes touch events between the web
 * content and the central gesture detector.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends WebView implements VisibilityOverrider,
		MotionEventCache, IContent, HasOnGestureListener, HasOnDoubleTapListener {

	/**
	 * Name under which the bridge object is exposed to page JavaScript.
	 */
	private static final String INTERFACE_NAME_IN_JS = "_adobedps_native";

	private WebviewOverlay _overlay = null;
	private OverlayLifecycleDelegate _lifecycleDelegate;
	/**
	 * True after loadUrl has been issued for the overlay URI; blocks repeat loads until reload or
	 * unload clears it.
	 */
	private boolean _hasLoaded = false;
	@Inject
	SignalFactory _signalFactory;

	/** The central gesture detector */
	@Inject
	FolioViewGestureDetector _centralGestureDetector;
	/**
	 * Serves as both the gesture and the double-tap listener for this view.
	 */
	private OnGestureListener.SimpleOnGestureListener _localGestureListener;
	@Inject
	BackgroundExecutor _backgroundExecutor;
	@Inject
	NetworkUtils _networkUtils;

	/**
	 * Copies made with MotionEvent.obtain, owned by this view and recycled when the next gesture
	 * starts.
	 */
	private MotionEvent _latestDownEvent = null;
	private MotionEvent _latestUpEvent = null;
	/**
	 * Ensures the cached down event reaches the WebView at most once per gesture, whichever of
	 * routeEvent or consumeDownEvent gets there first.
	 */
	boolean _hasSentDownToWebView = false;
	/**
	 * Chooses where routeEvent sends each event; reset to UNKNOWN on every ACTION_DOWN.
	 */
	GestureTarget _gestureTarget = GestureTarget.UNKNOWN;

	public WebOverlayView(WebviewOverlay overlayModel,
			IOverlayDataStore overlayDataStore, Context context) {
		super(context);
		// Stays hidden until onPageFinished or makeVisible shows it.
		setVisibility(View.INVISIBLE);
		// Must be set before initViews, which reads the overlay id for the JavaScript bridge.
		_overlay = overlayModel;

		((MainApplication) context.getApplicationContext())
				.getApplicationGraph().inject(this);

		if (_overlay.contentDescriptionForAutomation != null)
			setContentDescription(_overlay.contentDescriptionForAutomation);

		initViews();

		_localGestureListener = new WebOverlayViewGestureListener(this);

		// Created after injection because it receives the injected background executor.
		_lifecycleDelegate = new WebOverlayLifecycleDelegate(this, overlayModel.autoStart,
				overlayModel.autoStartDelay, _backgroundExecutor);
	}

	public WebviewOverlay getFolioOverlay() {
		return _overlay;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean canTouch = _overlay.userInteractionEnabled;
		boolean consumed = false;
		// With interaction disabled, the event is neither routed nor consumed, so the caller sees
		// false.
		if (canTouch) {
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_POINTER_DOWN) {
				// A second finger sends the rest of the gesture to the central detector.
				_gestureTarget = GestureTarget.CENTRAL;
			}
			int[] location = new int[2];
			getLocationOnScreen(location);

			if (action == MotionEvent.ACTION_DOWN) {
				resetGestureState(event, location);
			} else if (action == MotionEvent.ACTION_UP) {
				// Kept as a copy because sendToCentral rewrites the live event's location to raw
				// screen coordinates.
				setLatestUpEvent(MotionEvent.obtain(event));
			}

			DpsLog.d(	DpsLogCategory.WEBVIEW, "TOUCH EVENT [%d] [%f, %f]; RAW:[%f, %f] Action=%d",
						event.hashCode(), event.getX(), event.getY(),
						event.getRawX(), event.getRawY(), action);

			DpsLog.d(	DpsLogCategory.WEBVIEW, "SCROLL DETAILS sX=%d, sY=%d hSE=%d, hSO=%d; hSR=%d; vSE=%d, vSO=%d, vSR=%d",
						getScrollX(), getScrollY(), computeHorizontalScrollExtent(),
						computeHorizontalScrollOffset(),
						computeHorizontalScrollRange(),
						computeVerticalScrollExtent(),
						computeVerticalScrollOffset(),
						computeVerticalScrollRange());
			DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND TO GT=%s",
					_gestureTarget);
			routeEvent(event);
			// All routed events are reported as consumed, including those sent to the central
			// detector.
			consumed = true;
		}
		return consumed;
	}

	GestureTarget getGestureTarget() {
		return _gestureTarget;
	}

	void setGestureTarget(GestureTarget newGt) {
		_gestureTarget = newGt;
	}

	MotionEvent getLatestDownEvent() {
		return _latestDownEvent;
	}

	int getVerticalScrollExtent() {
		return computeVerticalScrollExtent();
	}

	int getVerticalScrollOffset() {
		return computeVerticalScrollOffset();
	}

	int getVerticalScrollRange() {
		return computeVerticalScrollRange();
	}

	int getHorizontalScrollExtent() {
		return computeHorizontalScrollExtent();
	}

	int getHorizontalScrollOffset() {
		return computeHorizontalScrollOffset();
	}

	int getHorizontalScrollRange() {
		return computeHorizontalScrollRange();
	}

	void onPageFinished() {
		makeVisible();

		_lifecycleDelegate.setReadyToDisplay(true);
	}

	/**
	 * Shows the view and signals a scroll change at the current scroll
	 * position.
	 */
	void makeVisible() {
		setVisibility(View.VISIBLE);
		int sx = getScrollX();
		int sy = getScrollY();
		onScrollChanged(sx, sy, sx, sy);
	}

	/**
	 * Returns false only when the page was already loaded. On the first call it returns true even
	 * when the URI check fails and nothing loads; _hasLoaded then stays false, so a later call
	 * tries again.
	 */
	boolean loadContent() {
		boolean didLoadNow = true;
		DpsLog.d(DpsLogCategory.WEBVIEW,
				"loadContent(). hasLoaded=%s for WebOverlayView: %s",
				_hasLoaded, _overlay.uri);
		if (!_hasLoaded) {
			if (_overlay.scaleContentToFit) {
				getSettings().setLoadWithOverviewMode(true);
				// set wideViewPort
				getSettings().setUseWideViewPort(true);
			}

			if (_overlay.useTransparentBackground) {
				setBackgroundColor(Color.TRANSPARENT);
				// Use software rendering for transparent backgrounds on API 15.
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			// Only URIs that UriUtils judges resolvable are loaded, so an unresolvable URI leaves
			// the view blank and still invisible.
			if (UriUtils.isResolvableUri(_overlay.uri, _networkUtils)) {

				String uri = _overlay.uri.toString();

				DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", uri);
				loadUrl(uri);
				_hasLoaded = true;
			}
		} else {
			didLoadNow = false;
		}
		return didLoadNow;
	}

	void reloadContent() {
		DpsLog.d(DpsLogCategory.WEBVIEW,
				"reloadContent(). hasLoaded=%s for WebOverlayView: %s",
				_hasLoaded, _overlay.uri);
		// Clearing the flag first forces loadContent past its already-loaded check.
		_hasLoaded = false;
		loadContent();
	}

	void unloadContent() {
		DpsLog.d(DpsLogCategory.WEBVIEW,
				"unloadContent(). hasLoaded=%s for WebOverlayView: %s",
				_hasLoaded, _overlay.uri);
		setVisibility(View.INVISIBLE);
		// The client skips script injection and onPageFinished for about:blank, so the view stays
		// invisible after unloading.
		loadUrl("about:blank");
		_hasLoaded = false;

		_lifecycleDelegate.setReadyToDisplay(false);
	}

	/**
	 * Sets the latest down event.
	 * 
	 * @param latestDownEvent
	 *            the new latest down event
	 */
	private void setLatestDownEvent(MotionEvent latestDownEvent) {
		_latestDownEvent = latestDownEvent;
	}

	/**
	 * Consumes the latest down event and clears it, so it does not get consumed
	 * again.
	 * 
	 * @return the latest down event
	 */
	@Override
	public MotionEvent retrieveLatestDownEventForConsumption() {

		MotionEvent e = getLatestDownEvent();
		// Once cleared, the next ACTION_DOWN will not recycle this event.
		setLatestDownEvent(null);
		return e;
	}

	private MotionEvent getLatestUpEvent() {
		return _latestUpEvent;
	}

	private void setLatestUpEvent(MotionEvent latestUpEvent) {
		_latestUpEvent = latestUpEvent;
	}

	/**
	 * Consumes the latest up event and clears it, so it does not get consumed
	 * again.
	 * 
	 * @return the latest up event
	 */
	@Override
	public MotionEvent retrieveLatestUpEventForConsumption() {

		MotionEvent e = getLatestUpEvent();
		setLatestUpEvent(null);
		return e;
	}

	/**
	 * Does initializations
	 */
	@SuppressLint("NewApi")
	private void initViews() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowUniversalAccessFromFileURLs(true);
		}

		DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");

		// The bridge turns JavaScript events into viewer gestures for this view, tagged with the
		// overlay id.
		addJavascriptInterface(
				new WebOverlayJavascriptInterface(
						new JavascriptEventToViewerGesture(this), _overlay.id),
				INTERFACE_NAME_IN_JS);
		// The client calls back into onPageFinished here, which is what makes the view visible.
		setWebViewClient(new WebOverlayViewClient());
		setWebChromeClient(new DpsWebChromeClient());
	}

	/**
	 * This is a critical method in this class. It handles the sequencing logic
	 * of making sure the central gesture detector and web views get busy only
	 * when they're supposed to.
	 * 
	 * @param event
	 *            the event
	 */
	private void routeEvent(MotionEvent event) {
		// Both CENTRAL and UNKNOWN go to the central detector; only WEBVIEW reaches the page.
		if (_gestureTarget == GestureTarget.CENTRAL) {
			sendToCentral(event);
		} else if (_gestureTarget == GestureTarget.WEBVIEW) {
			if (!_hasSentDownToWebView) {
				// Replays the cached down event first so the WebView sees a complete sequence
				// starting with a down, even though earlier events went elsewhere.
				super.onTouchEvent(getLatestDownEvent());
				_hasSentDownToWebView = true;
			}
			super.onTouchEvent(event);
		} else {
			sendToCentral(event);
		}

	}

	private void sendToCentral(MotionEvent event) {
		// Rewrites the event in place to raw screen coordinates, so the central detector works in
		// screen space; the cached copies keep view-local coordinates.
		event.setLocation(event.getRawX(), event.getRawY());
		_centralGestureDetector.onTouchEvent(event);
	}

	/**
	 * Clean up locally-tethered caches.
	 * 
	 * @param event
	 *            the event
	 * @param location
	 *            the location on screen of this view
	 */
	private void resetGestureState(MotionEvent event, int[] location) {
		// Recycles the previous gesture's cached events before caching a copy of the new down.
		MotionEvent latestUpEvent = getLatestUpEvent();
		setLatestUpEvent(null);
		if (latestUpEvent != null) {
			latestUpEvent.recycle();
		}

		MotionEvent latestDownEvent = getLatestDownEvent();
		setLatestDownEvent(MotionEvent.obtain(event));
		if (latestDownEvent != null) {
			latestDownEvent.recycle();
		}

		int sx = getScrollX();
		int sy = getScrollY();
		// Reports the current position as a scroll change of zero at the start of each gesture.
		onScrollChanged(sx, sy, sx, sy);

		_hasSentDownToWebView = false;
		_gestureTarget = GestureTarget.UNKNOWN;
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _localGestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _localGestureListener;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public boolean setLayerType(int layerType) {
		boolean result = false;
		// Only software and hardware layers are applied; any other value, such as LAYER_TYPE_NONE,
		// changes nothing and returns false.
		if(layerType == View.LAYER_TYPE_SOFTWARE || layerType == View.LAYER_TYPE_HARDWARE) {
			super.setLayerType(layerType, null);
			result = true;
		}   
		return result;
	}

	/**
	 * This view is always visible flavour.
	 */
	@Override
	public boolean actingVisible() {
		return true;
	}

	boolean isAutoStart() {
		return _overlay.autoStart;
	}

	void consumeTouchEvent(MotionEvent event) {
		// Goes straight to the WebView's own handler, bypassing routing.
		super.onTouchEvent(event);
	}

	void consumeSingleTap() {
		// Replays the cached down and up pair into the page so a tap taken by the gesture listener
		// still reaches the web content.
		consumeTouchEvent(getLatestDownEvent());
		consumeTouchEvent(getLatestUpEvent());
	}

	void consumeDownEvent() {
		if (!_hasSentDownToWebView) {
			consumeTouchEvent(getLatestDownEvent());
			_hasSentDownToWebView = true;
		}
	}

	boolean isUserInteractionEnabled() {
		return _overlay.userInteractionEnabled;
	}
}
