/*
 * Collects analytics events for app and folio activity and passes them to a tracker on a
 * background thread. Because the service registers itself for activity lifecycle callbacks,
 * activity start, stop and destroy produce events, and public track methods cover folio views,
 * purchases, downloads, overlays, video and URL clicks. Every entry point first calls
 * checkAnalyticsEnabledAndInitIfNeeded. On first use it decides from the settings whether
 * analytics is on and, if it is, starts the worker thread and the event signal and fills the
 * shared event properties. Events are built on the caller's thread by getBasicEvent from fields
 * held here, then posted as TRACK_EVENT_MESSAGE and dispatched to the tracker in handleMessage.
 */
package ch.lorleto.cr7_01.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.foliomodel.LayoutType;
import ch.lorleto.cr7_01.foliomodel.SupportedOrientations;
import ch.lorleto.cr7_01.foliomodel.parser.OverlayType;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.Orientation;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.DeviceUtils;
import ch.lorleto.cr7_01.utils.NetworkUtils;
import ch.lorleto.cr7_01.utils.Version;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TrackerService implements Handler.Callback, Application.ActivityLifecycleCallbacks {

    /**
     * Every queued event uses this message code, and handleMessage ignores any other code.
     */
    public static final int TRACK_EVENT_MESSAGE = 1;
	
	private static final int MILLISECONDS_IN_SECOND = 1000;
	private static final String TRACKER_SERVICE_THREAD = "TrackerService Thread";
	
	/**
	 * True from a configuration-change stop of the folio activity until that activity next
	 * resumes; see onActivityStopped and onActivityResumed.
	 */
	private boolean _folioActivityChangingConfiguration;
    private boolean _isStackAd;
	private int _screenIndex;
	private int _stackIndex;
	/**
	 * Null until the first check, then caches whether the account id setting existed, so later
	 * setting changes are not seen.
	 */
	private Boolean _analyticsEnabled = null;
	/**
	 * Set once the INIT event has been queued, so INIT is sent at most once.
	 */
	private boolean _initialisedTrackers = false;
	/**
	 * The thread and handler are created together; a null handler means initialisation has not run
	 * yet.
	 */
	private HandlerThread _thread;
	private Handler _handler;
	@Inject OmnitureTracker _defaultTracker;
    @Inject NetworkUtils _networkUtils;
    @Inject DeviceUtils _deviceUtils;
	@Inject SettingsService _settingsService;
	@Inject SignalFactory _signalFactory;

	/**
	 * Folio context that getBasicEvent copies into folio-related events; it is kept until a setter
	 * or trackFolioContentView overwrites it.
	 */
	private PurchaseType _entitlementCategory;
	private LayoutType _folioLayoutType;
	private SupportedOrientations _folioSupportedOrientations;
	private String _folioId;
	private String _folioNumber;
	private SignalFactory.SignalImpl<TrackEvent> _eventSignal;

	/**
	 * Properties shared by every event, filled once by initTrackerServiceProperties.
	 */
	private String _publicationId;
	private String _segmentId;
	private String _visitorId;
	private String _viewerVersion;
	private String _appVersion;
	private String _osVersions;
	private AnalyticsMarketPlace _marketplace;
	private ViewerType _viewerType;
	private String _charSet;
	private String _currencyCode;
	private String _reportSuiteId;
	private String _trackerServer;
	private String _contentTitle;

	@Inject
	public TrackerService()  {
		
		// The callbacks are registered for the lifetime of the application, since this class never
		// unregisters them.
		Application app = MainApplication.getApplication();
		app.registerActivityLifecycleCallbacks(this);
	}
	
	/**
	 * Returns whether analytics is on. On the first enabled call it also creates the thread, the
	 * handler and the signal with the default tracker subscribed, then computes the shared
	 * properties. Callers build events only after this returns true, so the shared properties are
	 * always set before any event reads them.
	 */
	private boolean checkAnalyticsEnabledAndInitIfNeeded()
	{
		boolean enabled = true;
		
		if (_analyticsEnabled == null)
			_analyticsEnabled = checkAnalyticsEnabled();
	
		if(!_analyticsEnabled)
		{
			enabled = false;
		}
		else if(_handler == null)
		{
			// start must come before getLooper; handlers built on this looper run handleMessage on
			// this thread rather than on the caller's.
			_thread = new HandlerThread(TRACKER_SERVICE_THREAD);
			_thread.start();
			Looper looper = _thread.getLooper();
			_handler = new Handler(looper, this);
			_eventSignal = _signalFactory.createSignal();
			_eventSignal.add(_defaultTracker);
			initTrackerServiceProperties();
		}
		
		return enabled;
	}
	
	private Boolean checkAnalyticsEnabled()
	{
		// Analytics counts as enabled whenever the account id setting is non-null, even when it is
		// an empty string.
		return _settingsService.getString("Analytics/AccountId") == null ? false : true;
	}
	
	/**
	 * Runs on the worker thread and hands each event to the signal, which delivers it to the
	 * subscribed tracker. Returning false for an unknown code lets Handler fall back to its own
	 * handleMessage.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		boolean messageHandled = false;
		if(checkAnalyticsEnabledAndInitIfNeeded())
		{
			switch (msg.what) {
			case TRACK_EVENT_MESSAGE:
				_eventSignal.dispatch((TrackEvent) msg.obj);
				messageHandled = true;
				break;

			default:
				break;
			}
		}	

		return messageHandled;
	}
	
	/**
	 * Queues one INIT event that carries the first activity seen, before that activity's start
	 * event; both go through the same handler, so INIT is dispatched first. The flag is set before
	 * sending, so a failed send is not retried, and the method returns the send result.
	 */
	private boolean initTrackersIfNeeded(Activity activity)
	{
		boolean enabled = true;
		
		if(!checkAnalyticsEnabledAndInitIfNeeded())
		{
			enabled = false;
		}		
		else if(!_initialisedTrackers)
		{
			_initialisedTrackers = true;
			TrackEvent trackEvent = getBasicEvent(TrackEventType.INIT);
			trackEvent.activity = activity;
			Message msg = _handler.obtainMessage(TRACK_EVENT_MESSAGE, trackEvent);
			enabled = _handler.sendMessage(msg);
		}
		
		return enabled;
	}
	
	/**
	 * Builds the shared event properties from the settings and the device. For example, an account
	 * id of " abc " becomes the fixed suite id plus ",abc", and a missing publication id falls
	 * back to the package name.
	 */
	private void initTrackerServiceProperties()
	{
		AnalyticsMarketPlace marketplace = AnalyticsMarketPlace.getAnalyticsMarketplace(_settingsService.getMarketplace());
		String accountId = _settingsService.getString("Analytics/AccountId");	
		
		if(accountId != null)
		{
			setReportSuiteId(accountId.trim());
		}
		else
		{
			// An empty argument leaves only the fixed suite id; see setReportSuiteId.
			setReportSuiteId("");
		}
		
		String segmentId = _settingsService.getString("Analytics/SegmentId");	
		if(segmentId != null)
			setSegmentId(segmentId.trim());
			
		Context context = MainApplication.getAppContext();
		String publicationName = _settingsService.getString("Analytics/PublicationId");
		if(publicationName == null)
			publicationName = context.getPackageName();
		setPublicationId(publicationName.trim());
		
		PackageManager manager = context.getPackageManager();		
		String packageName = context.getPackageName();

		// A recorded installer package marks the app as DISTRIBUTION; with no installer recorded
		// it is DEVELOPMENT.
		if(manager.getInstallerPackageName(packageName) != null)
			setViewerType(ViewerType.DISTRIBUTION);
		else
			setViewerType(ViewerType.DEVELOPMENT);
		
		setAppVersion(_deviceUtils.getMarketingVersion());		
		// String concatenation turns a null release into the text "null" instead of passing null
		// on.
		setOsVersion("" + Build.VERSION.RELEASE);
		setMarketplace(marketplace);
		setViewerVersion(MainApplication.VIEWER_VERSION);	
		setVisitorId(_deviceUtils.getDeviceId());
		setCharSet("UTF-8");
		setCurrencyCode("USD");
		
		setTrackerServer("dps.sc.omtrdc.net");
	}
	
	/**
	 * Unlike the stop and destroy events, this one carries the Activity object itself as well as
	 * its class name.
	 */
	private boolean trackActivityStarted(Activity activity)
	{
		boolean activityStartedSent;
		if(!initTrackersIfNeeded(activity))
		{
			activityStartedSent = false;
		}
		else
		{
			TrackEvent trackEvent = getBasicEvent(TrackEventType.ACTIVITY_START);
			trackEvent.activity = activity;
			trackEvent.activityClassName = activity.getLocalClassName();

			Message msg = _handler.obtainMessage(TRACK_EVENT_MESSAGE, trackEvent);
			activityStartedSent = _handler.sendMessage(msg);
		}
		
		return activityStartedSent;
	}

	/**
	 * Takes only the class name and the configuration-change flag, both read from the activity by
	 * the lifecycle callback.
	 */
	private boolean trackActivityStopped(String activityClassName, boolean isChangingConfiguration)
	{
		boolean activityStoppedSent;
		
		if(!checkAnalyticsEnabledAndInitIfNeeded())
		{
			activityStoppedSent = false;
		}
		else
		{
			TrackEvent trackEvent = getBasicEvent(TrackEventType.ACTIVITY_STOP);
			trackEvent.activityClassName = activityClassName;
			trackEvent.isChangingConfigurations = isChangingConfiguration;

			Message msg = _handler.obtainMessage(TRACK_EVENT_MESSAGE, trackEvent);
			activityStoppedSent = _handler.sendMessage(msg);	
		}

		return activityStoppedSent;
	}

	private boolean trackActivityDestroyed(String activityClassName, boolean isChangingConfiguration)
	{
		boolean activityDestroyedSent;
		
		if(!checkAnalyticsEnabledAndInitIfNeeded())
		{
			activityDestroyedSent = false;
		}
		else
		{
			TrackEvent trackEvent = getBasicEvent(TrackEventType.ACTIVITY_DESTROYED);
			trackEvent.activityClassName = activityClassName;
			trackEvent.isChangingConfigurations = isChangingConfiguration;

			Message msg = _handler.obtainMessage(TRACK_EVENT_MESSAGE, trackEvent);
			activityDestroyedSent = _handler.sendMessage(msg);
		}
		
		return activityDestroyedSent;
	}
    
	/**
	 * Maps the display rotation, taken relative to the device's natural orientation, to an
	 * analytics orientation. On a naturally portrait device ROTATION_90 gives LANDSCAPE; on a
	 * naturally landscape device it gives PORTRAIT. Any other natural orientation, or a rotation
	 * not listed, leaves OTHER.
	 */
	private AnalyticsOrientation getOrientation(Boolean isFolioRelatedEvent) {
		int rotation = _deviceUtils.getCurrentRotation();
		Orientation defaultDisplayOrientation = _deviceUtils
				.getDefaultOrientation();

		// Amazon-made devices other than the two listed models get the ROTATION_90 and
		// ROTATION_270 landscape results swapped, in the portrait-natural case only.
		boolean isAmazonDevice = ((Build.MANUFACTURER.equals("Amazon")) && ((!Build.MODEL.equals("Kindle Fire") && !Build.MODEL.equals("KFOT")) ? true : false));
		AnalyticsOrientation deviceOrientation = AnalyticsOrientation.OTHER;
		if (defaultDisplayOrientation == Orientation.PORTRAIT) {
			switch (rotation) {
			case Surface.ROTATION_0:
				deviceOrientation = AnalyticsOrientation.PORTRAIT;
				break;
			case Surface.ROTATION_90:
				deviceOrientation = isAmazonDevice ? AnalyticsOrientation.LANDSCAPE_FLIPPED
						: AnalyticsOrientation.LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				deviceOrientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
				break;
			case Surface.ROTATION_270:
				deviceOrientation = isAmazonDevice ? AnalyticsOrientation.LANDSCAPE
						: AnalyticsOrientation.LANDSCAPE_FLIPPED;
				break;
			}
		} else if (defaultDisplayOrientation == Orientation.LANDSCAPE) {
			switch (rotation) {
			case Surface.ROTATION_0:
				deviceOrientation = AnalyticsOrientation.LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				deviceOrientation = AnalyticsOrientation.PORTRAIT;
				break;
			case Surface.ROTATION_180:
				deviceOrientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
				break;
			case Surface.ROTATION_270:
				deviceOrientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
				break;
			}
		}

		// For folio events, AnalyticsEventHelper.getOrientationForFolio receives this result
		// together with the folio's supported orientations from setFolio, and its answer replaces
		// the result.
		if (isFolioRelatedEvent) {
			deviceOrientation = AnalyticsEventHelper.getOrientationForFolio(
					_folioSupportedOrientations, deviceOrientation);
		}

		return deviceOrientation;
	}
	
	/**
	 * Posts an event that is already built; returns false when analytics is off or
	 * Handler.sendMessage fails.
	 */
	private boolean sendTrackEvent(TrackEvent trackEvent)
	{
		boolean eventSent;
		if(!checkAnalyticsEnabledAndInitIfNeeded())
		{
			eventSent = false;
		}
		else
		{
			Message msg = _handler.obtainMessage(TRACK_EVENT_MESSAGE, trackEvent);
			eventSent = _handler.sendMessage(msg);
		}
		
		return eventSent;
	}
	
	/**
	 * Creates a fresh event filled with the shared properties; network status and orientation are
	 * sampled now, on the calling thread, not when the event is dispatched.
	 */
	TrackEvent getBasicEvent(TrackEventType type)
	{
		TrackEvent trackEvent = new TrackEvent(type);
		Boolean isFolioEvent = TrackEventType.isFolioRelatedEvent(type);
		
		trackEvent.publicationId = _publicationId;
		trackEvent.segmentId = _segmentId;
		trackEvent.visitorId = _visitorId;
		trackEvent.viewerVersion = _viewerVersion;
		trackEvent.applicationVersion = _appVersion;
		trackEvent.osVersion = _osVersions;
		trackEvent.marketplace = _marketplace;
		trackEvent.viewerType = _viewerType;
		trackEvent.currencyCode = _currencyCode;
		trackEvent.charSet = _charSet;
		trackEvent.reportSuiteId = _reportSuiteId;
		trackEvent.trackerServer = _trackerServer;
		
		trackEvent.networkStatus =  _networkUtils.isOnline() ? NetworkStatus.ONLINE : NetworkStatus.OFFLINE;
		trackEvent.orientation = getOrientation(isFolioEvent);
		
		// Folio fields are copied only for folio-related types, with indices turned into text
		// (stack index 3 becomes "3"). The title goes to adTitle for ads, already prefixed "AD: "
		// by setArticleInformation, and otherwise to stackTitle.
		if(isFolioEvent)
		{
			trackEvent.stackId = String.valueOf(_stackIndex);
			trackEvent.folioFulfillmentId = _folioId;
			trackEvent.folioNumber = _folioNumber;
			trackEvent.screenId = String.valueOf(_screenIndex);
			trackEvent.purchaseType = _entitlementCategory;
			trackEvent.contentTitle = _contentTitle;
			trackEvent.folioLayoutType = _folioLayoutType;
            trackEvent.folioSupportedOrientations = _folioSupportedOrientations;
            if(_isStackAd)
                trackEvent.adTitle = _contentTitle;
            else
                trackEvent.stackTitle = _contentTitle;
		}
		
		return trackEvent;
	}
	
	/**
	 * Overlay events default to user-initiated engagement; trackFolioOverlayStarted replaces this
	 * with its own choice.
	 */
	TrackEvent getBasicOverlayEvent(TrackEventType type, String overlayName, OverlayType overlayType)
	{
		TrackEvent trackEvent = getBasicEvent(type);
		
		trackEvent.overlayName = overlayName;
		trackEvent.overlayType = overlayType;
		trackEvent.engagementType = EngagementType.USER_INITIATED;
		return trackEvent;
	}
	
	public void setPublicationId(String publicationId)
	{
		_publicationId = publicationId;
	}
	
	public void setSegmentId(String segmentId)
	{
		_segmentId = segmentId;
	}

	public void setVisitorId(String visitorId)
	{
		_visitorId = visitorId;
	}
		
	public void setViewerVersion(Version viewerVersion)
	{
		_viewerVersion = viewerVersion.toString();
	}
	
	public void setAppVersion(String appVersion)
	{
		_appVersion = appVersion;
	}
	
	public void setOsVersion(String osVersion)
	{
		_osVersions = osVersion;
	}
	
	public void setMarketplace(AnalyticsMarketPlace marketplace)
	{
		_marketplace = marketplace;
	}
	
	public void setViewerType(ViewerType viewerType)
	{
		_viewerType = viewerType;
	}
	
	public void setCharSet(String charSet)
	{
		_charSet = charSet;
	}
	
	public void setCurrencyCode(String currencyCode)
	{
		_currencyCode = currencyCode;
	}

	/**
	 * Always starts from the fixed suite id and appends a non-empty argument after a comma, so
	 * "abc" becomes the fixed id followed by ",abc"; null or "" leaves the fixed id alone.
	 */
	public void setReportSuiteId(String reportSuiteId)
	{
		_reportSuiteId = "adp.sj.sec";
		if(reportSuiteId != null && reportSuiteId.length() > 0)
		{
			_reportSuiteId += "," + reportSuiteId;
		}
	}
	
	public void setTrackerServer(String trackerServer)
	{
		_trackerServer = trackerServer;
	}
	
	/**
	 * Nothing is cleared between folios: each call overwrites all four values, which later events
	 * then read.
	 */
	public void setFolio(String folioId, String folioNumber, PurchaseType entitlementCategory, SupportedOrientations folioSupportedOrientations)
	{			
		_folioId = folioId;
		_folioNumber = folioNumber;
		_entitlementCategory = entitlementCategory;
		_folioSupportedOrientations = folioSupportedOrientations;
	}
	
	/**
	 * Ad titles are stored with a prefix, so "Spring" becomes "AD: Spring"; the flag also decides
	 * which title field getBasicEvent fills.
	 */
	public void setArticleInformation(String contentTitle, Boolean isStackAd, int stackIndex, LayoutType folioLayoutType)
	{
        if(isStackAd)
            _contentTitle = "AD: " + contentTitle;
        else
            _contentTitle = contentTitle;

        _isStackAd = isStackAd;
		_stackIndex = stackIndex;
		_folioLayoutType = folioLayoutType;
	}
	
	/**
	 * The screen index is stored before the event is built so that getBasicEvent puts it in
	 * screenId and later overlay calls reuse it; a second event type then marks the view as an ad
	 * view or an editorial view.
	 */
	public boolean trackFolioContentView(int screenIndex)
	{
		boolean eventSent;
		if(!checkAnalyticsEnabledAndInitIfNeeded())
		{
			eventSent = false;
		}
		else
		{
			_screenIndex = screenIndex;
	
			TrackEvent trackEvent = getBasicEvent(TrackEventType.FOLIO_CONTENT_VIEW);

            if(_isStackAd)
                trackEvent.eventTypes.add(TrackEventType.FOLIO_AD_VIEW);
            else
                trackEvent.eventTypes.add(TrackEventType.FOLIO_EDIT_VIEW);

            eventSent = sendTrackEvent(trackEvent);
		}
		
		return eventSent;
	}
	
	/**
	 * The purchase fields are set after getBasicEvent, so they replace any folio values it copied
	 * from the current folio.
	 */
	public boolean trackFolioPurchase(TrackEventType eventType, PurchaseType purchaseType, String folioId, String fulfillmentId, String folioNumber, String formattedPrice)
	{
		boolean eventSent;
		
		if(!checkAnalyticsEnabledAndInitIfNeeded())
		{
			eventSent = false;
		}
		else
		{
			TrackEvent trackEvent = getBasicEvent(eventType);

			trackEvent.purchaseType = purchaseType;
			trackEvent.productId = folioId;
			trackEvent.folioFulfillmentId = fulfillmentId;
			trackEvent.folioNumber = folioNumber;
			trackEvent.formattedPrice = formattedPrice;

			eventSent = sendTrackEvent(trackEvent);
		}
		return eventSent;
	}
	
	/**
	 * A null or empty fulfillment id sends nothing and returns false, even when analytics is on.
	 */
	public boolean trackFolioDownloadStarted(String folioFulfillmentId, String folioNumber)
	{
		boolean eventSent = false;

		if(checkAnalyticsEnabledAndInitIfNeeded() && folioFulfillmentId != null && !folioFulfillmentId.isEmpty())
		{
			TrackEvent trackEvent = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_START);
	
			trackEvent.folioFulfillmentId = folioFulfillmentId;
			trackEvent.folioNumber = folioNumber;
			eventSent = sendTrackEvent(trackEvent);
		}
		
		return eventSent;
	}
	
	/**
	 * A null folio or a null error sends nothing and returns false.
	 */
	public boolean trackFolioDownloadFailed(Folio folio, AnalyticsFolioDownloadErrorType error)
	{
		boolean eventSent = false;

		if(checkAnalyticsEnabledAndInitIfNeeded() && folio != null && error != null)
		{
			TrackEvent trackEvent = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_FAIL);
	
			trackEvent.folioFulfillmentId = folio.getId();
			trackEvent.folioNumber = folio.getFolioNumber();
			trackEvent.errorType = error;
			eventSent = sendTrackEvent(trackEvent);
		}
		
		return eventSent;
	}
	
	/**
	 * As with download start, a null or empty id sends nothing.
	 */
	public boolean trackFolioDownloadResume(String folioFulfillmentId) {
		boolean eventSent = false;

		if (checkAnalyticsEnabledAndInitIfNeeded()
				&& folioFulfillmentId != null && !folioFulfillmentId.isEmpty()) {
			TrackEvent trackEvent = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RESUME);

			trackEvent.folioFulfillmentId = folioFulfillmentId;
			eventSent = sendTrackEvent(trackEvent);
		}
		return eventSent;
	}
	
	/**
	 * Same guard as trackFolioDownloadStarted: the event needs a non-empty fulfillment id.
	 */
	public boolean trackFolioDownloadCompleted(String folioFulfillmentId, String folioNumber)
	{
		boolean eventSent = false;

		if (checkAnalyticsEnabledAndInitIfNeeded()
				&& folioFulfillmentId != null && !folioFulfillmentId.isEmpty()) {
			TrackEvent trackEvent = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETE);

			trackEvent.folioFulfillmentId = folioFulfillmentId;
			trackEvent.folioNumber = folioNumber;
			eventSent = sendTrackEvent(trackEvent);
		}
		
		return eventSent;
	}
	
	public boolean trackFolioOverlayView(String overlayName, OverlayType overlayType, int stackIndex, int screenIndex)
	{
		// Overlay views are not tracked; this only makes sure analytics is initialised
		checkAnalyticsEnabledAndInitIfNeeded();
		
		// Returns false whether or not analytics is enabled.
		return false;
	}
	
	/**
	 * Uses the stack and screen indices last stored by setArticleInformation and
	 * trackFolioContentView, and marks the overlay as user initiated.
	 */
	public boolean trackFolioOverlayStartedAtCurrentPosition(String overlayName, OverlayType overlayType)
	{
		return trackFolioOverlayStarted(overlayName, overlayType, _stackIndex, _screenIndex, false);
		
	}
	
	public boolean trackFolioOverlayStarted(String overlayName, OverlayType overlayType, int stackIndex, int screenIndex, boolean isAutoStarted)
	{
		boolean eventSent;

		if (!checkAnalyticsEnabledAndInitIfNeeded()) {
			eventSent = false;
		} else {
			TrackEvent trackEvent = getBasicOverlayEvent(TrackEventType.FOLIO_OVERLAY_START, overlayName, overlayType);
			
			trackEvent.stackId = String.valueOf(stackIndex);
			trackEvent.screenId = String.valueOf(screenIndex);
			// Only in this start event can the engagement type become AUTO_STARTED.
			trackEvent.engagementType = isAutoStarted ? EngagementType.AUTO_STARTED : EngagementType.USER_INITIATED;

			eventSent = sendTrackEvent(trackEvent);
		}

		return eventSent;
	}
	
	public boolean trackFolioOverlayStopped(String overlayName, OverlayType overlayType)
	{
		boolean eventSent;
		
		if(!checkAnalyticsEnabledAndInitIfNeeded())
		{
			eventSent = false;
		}
		else
		{
			TrackEvent trackEvent = getBasicOverlayEvent(TrackEventType.FOLIO_OVERLAY_STOP, overlayName, overlayType);			
			eventSent = sendTrackEvent(trackEvent);
		}
		
		return eventSent;
	}
	
	/**
	 * Integer division truncates milliseconds to whole seconds, so 90500 becomes 90 and 999
	 * becomes 0. These video methods return nothing, so a failed send is not reported.
	 */
	public void trackFolioVideoOverlayStarted(String overlayName, int stackIndex, int screenIndex, int videoLength, int videoOffset)
	{
		if(checkAnalyticsEnabledAndInitIfNeeded())
		{
			TrackEvent trackEvent = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_START, overlayName, OverlayType.VIDEO);

			trackEvent.stackId = String.valueOf(stackIndex);
			trackEvent.screenId = String.valueOf(screenIndex);
			trackEvent.videoLength = videoLength/MILLISECONDS_IN_SECOND;
			trackEvent.videoOffset = videoOffset/MILLISECONDS_IN_SECOND;

			sendTrackEvent(trackEvent);
		}
	}
	
	public void trackFolioVideoOverlayStopped(String overlayName, int stackIndex, int screenIndex, int videoOffset)
	{
		if(checkAnalyticsEnabledAndInitIfNeeded())
		{
			TrackEvent trackEvent = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_STOP, overlayName, OverlayType.VIDEO);	
			trackEvent.stackId = String.valueOf(stackIndex);
			trackEvent.screenId = String.valueOf(screenIndex);
			trackEvent.videoOffset = videoOffset/MILLISECONDS_IN_SECOND;

			sendTrackEvent(trackEvent);
		}
	}
	
	public void trackFolioVideoOverlayPaused(String overlayName, int stackIndex, int screenIndex, int videoOffset)
	{
		if(checkAnalyticsEnabledAndInitIfNeeded())
		{
	
			TrackEvent trackEvent = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_PAUSE, overlayName, OverlayType.VIDEO);	
	
			trackEvent.stackId = String.valueOf(stackIndex);
			trackEvent.screenId = String.valueOf(screenIndex);
			trackEvent.videoOffset = videoOffset/MILLISECONDS_IN_SECOND;
	
			sendTrackEvent(trackEvent);
		}
	}
	
	public void trackFolioVideoOverlayResumed(String overlayName, int stackIndex, int screenIndex, int videoOffset)
	{
		if(checkAnalyticsEnabledAndInitIfNeeded())
		{		
			TrackEvent trackEvent = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_RESUME, overlayName, OverlayType.VIDEO);	
			trackEvent.stackId = String.valueOf(stackIndex);
			trackEvent.screenId = String.valueOf(screenIndex);
			trackEvent.videoOffset = videoOffset/MILLISECONDS_IN_SECOND;
	
			sendTrackEvent(trackEvent);
		}
	}
	
	public boolean trackURLClicks(String url, UrlDestination urlDestination, String overlayName, OverlayType overlayType)
	{	
		boolean eventSent;
		
		if(!checkAnalyticsEnabledAndInitIfNeeded())
		{
			eventSent = false;
		}
		else
		{
			// An APPLICATION overlay gives APP_URL_CLICK; any other type, including null, gives
			// FOLIO_URL_CLICK.
			TrackEventType eventType = overlayType == OverlayType.APPLICATION ?  TrackEventType.APP_URL_CLICK : TrackEventType.FOLIO_URL_CLICK;
			TrackEvent trackEvent = getBasicEvent(eventType);
			trackEvent.url = url;
			trackEvent.urlDestination = urlDestination;
			trackEvent.overlayName = overlayName;
			trackEvent.overlayType = overlayType;
			eventSent = sendTrackEvent(trackEvent);
		}
		
		return eventSent;
	}
	
	/**
	 * Lets callers tell a folio activity recreated by a configuration change, such as rotation,
	 * from a fresh one.
	 */
	public boolean isFolioActivityRecreatedDueToChangingConfiguration()
	{
		return _folioActivityChangingConfiguration;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

	@Override
	public void onActivityDestroyed(Activity activity) {
		trackActivityDestroyed(activity.getLocalClassName(), activity.isChangingConfigurations());
	}

	@Override
	public void onActivityPaused(Activity activity) {}

	@Override
	public void onActivityResumed(Activity activity) {
		// getLocalClassName is relative to the app package, so only this folio activity clears the
		// flag.
		if(activity.getLocalClassName().equals("folioview.FolioActivity"))
			_folioActivityChangingConfiguration = false;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity,
			Bundle outState) {}

	@Override
	public void onActivityStarted(Activity activity) {
		trackActivityStarted(activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// The stop event is queued before the flag is updated; a stop caused by rotation sets the
		// flag to true until the recreated folio activity resumes.
		trackActivityStopped(activity.getLocalClassName(), activity.isChangingConfigurations());
		
		if(activity.getLocalClassName().equals("folioview.FolioActivity"))
			_folioActivityChangingConfiguration = activity.isChangingConfigurations();
	}

	
}
