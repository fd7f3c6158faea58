/*
 * Turns TrackEvents received through a Signal into measurement calls. onDispatch drops every event
 * until an INIT event has created the CustomAppMeasurement tracker, then sends each type in the
 * event's list to its handler. Handlers fill 75 eVar/prop slots from the event with getEvarsList
 * and setEventData, then send either a page view (content events) or a custom link
 * (application-level events). Video events go through the ADMS media measurement instance, which
 * calls back into ADMS_MediaMeasurementMonitor. Across calls the class keeps active downloads by
 * fulfillment id, the last content-view event for replay, and the two injected monitors, which get
 * this object as their handler on the first INIT.
 */
package ch.lorleto.cr7_01.analytics;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.signal.Signal;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.adobe.adms.mediameasurement.ADMS_MediaMeasurement;
import com.adobe.adms.mediameasurement.ADMS_MediaMeasurementDelegate;
import com.adobe.adms.mediameasurement.ADMS_MediaState;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OmnitureTracker implements Signal.Handler<TrackEvent>, ADMS_MediaMeasurementDelegate {

    /**
     * Each INDEX_ constant is a 1-based slot in the list from getEvarsList, and setEventData uses
     * the same number for both the eVar and the prop, so INDEX_VIDEO_NAME 26 fills eVar26 and
     * prop26. Numbers with no constant, such as 13 or 27, stay null and go out as empty strings.
     */
    public static final int INDEX_EVENT_TYPE = 1;
    public static final int INDEX_APP_VERSION = 2;
    public static final int INDEX_PUBLICATION_ID = 3;
    public static final int INDEX_ISSUE_FULFILLMENT_ID = 4;
    public static final int INDEX_STACK_ID = 5;
    public static final int INDEX_SCREEN_ID = 6;
    public static final int INDEX_CONTENT_TITLE = 7;
    public static final int INDEX_OVERLAY_ID = 8;
    public static final int INDEX_OVERLAY_TYPE = 9;
    public static final int INDEX_ONLINE_STATUS = 10;
    public static final int INDEX_ORIENTATION = 11;
    public static final int INDEX_EVENT_CONTEXT = 12;
    public static final int INDEX_ISSUE_NAME = 14;
    public static final int INDEX_AD_TITLE = 15;
    public static final int INDEX_CONTENT_TYPE = 16;
    public static final int INDEX_STACK_TITLE = 17;
    public static final int INDEX_SEGMENT_ID = 18;
    public static final int INDEX_PURCHASE_TYPE = 19;
    public static final int INDEX_ERROR_TYPE = 20;
    public static final int INDEX_DOWNLOAD_STATE = 21;
    public static final int INDEX_SHARING_MODE = 22;
    public static final int INDEX_MARKETPLACE = 25;
    public static final int INDEX_VIDEO_NAME = 26;
    public static final int INDEX_VIDEO_SEGMENT = 28;
    public static final int INDEX_VIEWER_VERSION = 30;
    public static final int INDEX_URL = 31;
    public static final int INDEX_URL_DESTINATION = 32;
    public static final int INDEX_VIEWER_TYPE = 33;
    public static final int INDEX_STARTUP_SOURCE = 58;
    public static final int INDEX_PUSH_NOTIFICATION_ID = 59;
    public static final int INDEX_ENGAGEMENT_TYPE = 60;
    public static final int INDEX_PUSH_NOTIFICATION_TYPE = 62;
    public static final int INDEX_DOWNLOAD_SOURCE = 64;
    public static final int INDEX_VISITOR_ID = 42;

    /**
     * Slots 46 to 50 carry the event's custom1 to custom5 values unchanged.
     */
    public static final int INDEX_CUSTOM_1 = 46;
    public static final int INDEX_CUSTOM_2 = 47;
    public static final int INDEX_CUSTOM_3 = 48;
    public static final int INDEX_CUSTOM_4 = 49;
    public static final int INDEX_CUSTOM_5 = 50;

    public static final String OS_TYPE = "Android";
    /**
     * Upper bound for every slot loop here: getEvarsList builds entries 0 to 75, and the setters
     * loop from 1 to 75. Any INDEX_ constant above this would make list.set throw
     * IndexOutOfBoundsException.
     */
    public static final int MAX_EVAR_NUMBER = 75;
    public static final String ANALYTICS_PREFS = "AnalyticsPrefs";
    /**
     * Link type passed to trackLink for every application-level event.
     */
    public static final String LINK_TYPE_VALUE = "o";
    public static final String DEFAULT_PLAYER_NAME = "Android Native Player";
    /**
     * Compared with activityClassName to detect when the folio viewer activity starts or is
     * destroyed.
     */
    public static final String FOLIOVIEW_ACTIVITY_NAME = "folioview.FolioActivity";

    /**
     * Both monitors are filled by the injection adapter after construction, so they are still null
     * inside the constructor.
     */
    @Inject
    AnalyticsAppStartCloseMonitor _appStateMonitor;
    @Inject
    AnalyticsOverlayTrackingMonitor _overlayMonitor;
    /**
     * Stays null until the first INIT event that carries an activity; onDispatch treats null as
     * "not initialized".
     */
    private CustomAppMeasurement _tracker = null;
    /**
     * Fetched once from sharedInstance in handleOnInit and reconfigured on every INIT.
     */
    private ADMS_MediaMeasurement _mediaTracker = null;


    // Active downloads map
    private Hashtable<String, FolioDownloadAnalyticsState> _activeDownloads;

    /**
     * Most recent FOLIO_CONTENT_VIEW event, held by reference. It is replayed when the folio
     * viewer starts again after an app close, and dropped only when that activity truly finishes.
     */
    private TrackEvent _lastContentViewEvent;
    /**
     * Set true only by handleAppClose while the viewer is started. Cleared by a new content view
     * or by a folio activity destroy.
     */
    private boolean _needToSendLastContentViewEvent;
    /**
     * True from a folio viewer start until that activity is destroyed.
     */
    private boolean _folioViewActivityStarted;


    /**
     * Only key presence in the downloads map is ever checked; the stored state value is not read.
     */
    @Inject
    public OmnitureTracker() {
        _activeDownloads = new Hashtable<String, FolioDownloadAnalyticsState>();
    }

    /**
     * Tracks all {@link TrackEvent}s
     */
    @Override
    public void onDispatch(TrackEvent trackEvent) {

        // Nothing to track without an event
        if (null == trackEvent) {
            return;
        }

        // Check if tracker is initialized
        if ((null == _tracker) && (TrackEventType.INIT != trackEvent.eventTypes.get(0))) {
            // Tracker is not initialized
            return;
        }

        // One event can carry several types, and each runs its handler in list order. The
        // initialization check above looks only at the first type, so INIT must come first for the
        // event to get through before the tracker exists.
        for (TrackEventType eventType : trackEvent.eventTypes) {
            // Types without a case, such as FOLIO_DOWNLOAD_HELPER and FOLIO_VIDEO_SEGMENT, are
            // ignored here. Events of those types are built internally and passed straight to
            // tracking methods.
            switch (eventType) {
                case INIT:
                    handleOnInit(trackEvent);
                    break;
                case ACTIVITY_START:
                    handleActivityStart(trackEvent);
                    break;
                case ACTIVITY_STOP:
                    handleActivityStop(trackEvent);
                    break;
                case ACTIVITY_DESTROYED:
                    handleActivityDestroyed(trackEvent);
                    break;
                case APP_START:
                    handleAppStart(trackEvent);
                    break;
                case APP_INSTALL:
                    handleAppInstall(trackEvent);
                    break;
                case APP_CLOSE:
                    handleAppClose(trackEvent);
                    break;
                // Purchase start and purchase complete share a handler. Only complete also gets a
                // currency code, in trackApplicationLevelEvent.
                case FOLIO_PURCHASE_START:
                case FOLIO_PURCHASE_COMPLETE:
                    handleFolioPurchaseEvent(trackEvent);
                    break;
                case FOLIO_DOWNLOAD_START:
                    handleFolioDownloadStart(trackEvent);
                    break;
                case FOLIO_DOWNLOAD_FAIL:
                    handleFolioDownloadFail(trackEvent);
                    break;
                case FOLIO_DOWNLOAD_RESUME:
                    handleFolioDownloadResume(trackEvent);
                    break;
                case FOLIO_DOWNLOAD_COMPLETE:
                    handleFolioDownloadComplete(trackEvent);
                    break;
                case FOLIO_CONTENT_VIEW:
                    handleFolioContentView(trackEvent);
                    break;
                case FOLIO_OVERLAY_START:
                    handleFolioOverlayStart(trackEvent);
                    break;
                case FOLIO_OVERLAY_STOP:
                    handleFolioOverlayStopped(trackEvent);
                    break;
                // If an event lists both click types, handleUrlClick runs twice, and each time it
                // sends a link because APP_URL_CLICK is present.
                case FOLIO_URL_CLICK:
                case APP_URL_CLICK:
                    handleUrlClick(trackEvent);
                    break;
                case FOLIO_VIDEO_START:
                    handleFolioVideoOverlayStart(trackEvent);
                    break;
                case FOLIO_VIDEO_STOP:
                    handleFolioVideoOverlayStopped(trackEvent);
                    break;
                case FOLIO_VIDEO_PAUSE:
                    handleFolioVideoOverlayPaused(trackEvent);
                    break;
                case FOLIO_VIDEO_RESUME:
                    handleFolioVideoOverlayResumed(trackEvent);
                    break;
                case CUSTOM:
                    handleCustomEvent(trackEvent);
                    break;
            }
        }
    }

    /**
     * Returns 76 entries where index i holds the value for eVar i and prop i. Index 0 and
     * unassigned slots stay null, and enum fields become their toString text or null. The method
     * is static, so it needs no initialized tracker.
     */
    public static ArrayList<String> getEvarsList(TrackEvent trackEvent) {
        ArrayList<String> list = new ArrayList<String>();

        // Add null entry to index 0 since Omniture eVars start indexing with 1
        for (int i = 0; i <= MAX_EVAR_NUMBER; i++) {
            // Pre-filling is required because ArrayList.set throws for any index at or beyond the
            // current size.
            list.add(i, null);
        }

        list.set(INDEX_EVENT_TYPE, trackEvent.getName());
        // Joins version and OS, e.g. "3.1" and "4.4" give "3.1;Android-4.4". A null part becomes
        // the text "null" rather than a null slot.
        list.set(INDEX_APP_VERSION, trackEvent.applicationVersion + ";" + OS_TYPE + "-" + trackEvent.osVersion);
        list.set(INDEX_PUBLICATION_ID, trackEvent.publicationId);
        list.set(INDEX_ISSUE_FULFILLMENT_ID, trackEvent.folioFulfillmentId);
        list.set(INDEX_STACK_ID, trackEvent.stackId);
        list.set(INDEX_SCREEN_ID, trackEvent.screenId);
        list.set(INDEX_CONTENT_TITLE, trackEvent.contentTitle);
        list.set(INDEX_OVERLAY_ID, trackEvent.overlayName);
        list.set(INDEX_OVERLAY_TYPE, trackEvent.overlayType != null ? trackEvent.overlayType.toString() : null);
        list.set(INDEX_ONLINE_STATUS, trackEvent.networkStatus != null ? trackEvent.networkStatus.toString() : null);
        list.set(INDEX_ORIENTATION, trackEvent.orientation != null ? trackEvent.orientation.toString() : null);
        // The event context is computed from the whole event by AnalyticsEventHelper rather than
        // copied from a single field.
        list.set(INDEX_EVENT_CONTEXT, AnalyticsEventHelper.getEventContext(trackEvent));
        list.set(INDEX_ISSUE_NAME, trackEvent.folioNumber);
        list.set(INDEX_AD_TITLE, trackEvent.adTitle);
        list.set(INDEX_CONTENT_TYPE, trackEvent.contentType);
        list.set(INDEX_STACK_TITLE, trackEvent.stackTitle);
        list.set(INDEX_SEGMENT_ID, trackEvent.segmentId);
        list.set(INDEX_PURCHASE_TYPE, trackEvent.purchaseType != null ? trackEvent.purchaseType.toString() : null);
        list.set(INDEX_ERROR_TYPE, trackEvent.errorType != null ? trackEvent.errorType.toString() : null);
        list.set(INDEX_DOWNLOAD_STATE, trackEvent.downloadState != null ? trackEvent.downloadState.toString() : null);
        list.set(INDEX_SHARING_MODE, trackEvent.sharingMode);
        list.set(INDEX_MARKETPLACE, trackEvent.marketplace != null ? trackEvent.marketplace.toString() : null);
        list.set(INDEX_VIDEO_NAME, trackEvent.videoName);
        list.set(INDEX_VIEWER_VERSION, trackEvent.viewerVersion);
        list.set(INDEX_URL, trackEvent.url);
        list.set(INDEX_URL_DESTINATION, (trackEvent.urlDestination != null) ? trackEvent.urlDestination.toString() : null);
        list.set(INDEX_VIEWER_TYPE, (trackEvent.viewerType != null) ? trackEvent.viewerType.toString() : null);
        list.set(INDEX_CUSTOM_1, trackEvent.custom1);
        list.set(INDEX_CUSTOM_2, trackEvent.custom2);
        list.set(INDEX_CUSTOM_3, trackEvent.custom3);
        list.set(INDEX_CUSTOM_4, trackEvent.custom4);
        list.set(INDEX_CUSTOM_5, trackEvent.custom5);
        list.set(INDEX_STARTUP_SOURCE, trackEvent.startupSource);
        list.set(INDEX_PUSH_NOTIFICATION_ID, trackEvent.pushNotificationId);
        list.set(INDEX_ENGAGEMENT_TYPE, trackEvent.engagementType != null ? trackEvent.engagementType.toString() : null);
        list.set(INDEX_PUSH_NOTIFICATION_TYPE, trackEvent.pushNotificationType);
        list.set(INDEX_DOWNLOAD_SOURCE, trackEvent.downloadSource);
        list.set(INDEX_VISITOR_ID, trackEvent.visitorId);

        return list;
    }

    /**
     * Builds "eVar1,prop1,eVar2,prop2,...,eVar75,prop75", which is assigned to the media tracker's
     * trackVars.
     */
    private String getListOfAllEvarsAndProps () {
        StringBuffer list = new StringBuffer("eVar"+INDEX_EVENT_TYPE +",prop"+ INDEX_EVENT_TYPE);

        // Starts at 2 because the first pair is already in the buffer, which keeps a leading comma
        // out of the list.
        for (int i = 2; i <= MAX_EVAR_NUMBER; i++) {
            list.append(",eVar");
            list.append(i);
            list.append(",prop");
            list.append(i);
        }
        return list.toString();
    }

    /**
     * A null evarList only clears the tracker's variables; visitor, events and products are then
     * left unset. Activity start and stop use this form. Otherwise every slot from 1 to 75 is
     * written on each call, with null written as an empty string.
     */
    private void setEventData(String visitorId, String events, String products, ArrayList<String> evarList) {
        if (null == evarList) {
            // Clear any custom dimensions that are set
            _tracker.clearVars();
            return;
        }

        _tracker.setVisitorId(visitorId);
        _tracker.setEvents(events);
        _tracker.setProducts(products);

        // set values for eVars and props
        for (int i = 1; i <= MAX_EVAR_NUMBER; i++) {
            // The same value goes to the eVar and the prop of the same number.
            _tracker.setEvar(i,(evarList.get(i) != null ? evarList.get(i) : ""));
            _tracker.setProp(i,(evarList.get(i) != null ? evarList.get(i) : ""));
        }
    }

    /**
     * Tracks various content-related events like folio views, overlay tracking, etc.
     */
    public void trackContentEvent(TrackEvent trackEvent) {

        // Logs "-" when the event has no overlay name.
        DpsLog.d(DpsLogCategory.ANALYTICS, "Tracking event: %s (for overlay:%s) on stack %s screen %s",
                trackEvent.eventTypes.toString(), trackEvent.overlayName != null ? trackEvent.overlayName : "-", trackEvent.stackId, trackEvent.screenId);

        // Build the variables
        ArrayList<String> evarsList = OmnitureTracker.getEvarsList(trackEvent);
        // Variables and page name must be set before track(), which sends a page view built from
        // the tracker's current state.
        setEventData(trackEvent.visitorId, trackEvent.getEventsString(), AnalyticsEventHelper.getProductsString(trackEvent), evarsList);
        // AnalyticsEventHelper derives the page name from the event, and it is set as the app
        // state.
        _tracker.setAppState(AnalyticsEventHelper.getOmniturePageName(trackEvent));

        // Track the Page View
        _tracker.track();
    }

    /**
     * Sets the visitor id and eVars/props of the given event before a video media track call.
     */
    private void prepareForVideoEvent(TrackEvent trackEvent) {
        // Build the variables
        ArrayList<String> evarsList = OmnitureTracker.getEvarsList(trackEvent);
        // Unlike setEventData, this method never calls setProducts, so the products value from the
        // last page view or link stays on the tracker.
        _tracker.setVisitorId(trackEvent.visitorId);
        // Events are set to an empty string rather than to the event's own events string.
        _tracker.setEvents("");

        // set values for eVars and props
        for (int i = 1; i <= MAX_EVAR_NUMBER; i++) {
            _tracker.setEvar(i,(evarsList.get(i) != null ? evarsList.get(i) : ""));
            _tracker.setProp(i,(evarsList.get(i) != null ? evarsList.get(i) : ""));
        }
    }

    /**
     * Tracking for Application Level events like app start/close, downloads and purchases
     */
    private void trackApplicationLevelEvent(TrackEvent trackEvent) {

        // Builds the same variables as trackContentEvent, but sends them as a custom link instead
        // of a page view.
        DpsLog.d(DpsLogCategory.ANALYTICS, "Tracking event: %s", trackEvent.eventTypes.toString());

        // Build the variables
        ArrayList<String> evarsList = OmnitureTracker.getEvarsList(trackEvent);
        setEventData(trackEvent.visitorId, trackEvent.getEventsString(), AnalyticsEventHelper.getProductsString(trackEvent), evarsList);

        // If this is a purchase completion event, set currency code
        if (trackEvent.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
            // The currency code is parsed from the formatted price string, and only for
            // purchase-complete events.
            _tracker.setCurrencyCode(AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(trackEvent.formattedPrice));
        }

        // Track as a custom link
        _tracker.trackLink(null, LINK_TYPE_VALUE, AnalyticsEventHelper.getOmniturePageName(trackEvent), null, null);
    }

    /**
     * Requires an activity. It clears the variables, starts the tracker's activity and notifies
     * the app state monitor. For the folio viewer, it replays the cached content view with the
     * current network and orientation. The replay goes back through onDispatch into
     * handleFolioContentView, which clears the resend flag, so each cached event is replayed at
     * most once per app close.
     */
    private void handleActivityStart(TrackEvent trackEvent) {
        if (trackEvent.activity == null) {
            return;
        }

        setEventData(trackEvent.visitorId, trackEvent.getEventsString(), null, null);
        _tracker.startActivity(trackEvent.activity);

        _appStateMonitor.monitorActivityStarted(trackEvent);

        // Compares the class name against FOLIOVIEW_ACTIVITY_NAME.
        if (trackEvent.activityClassName.equals(FOLIOVIEW_ACTIVITY_NAME)) {
            _folioViewActivityStarted = true;

            // In case last event was cached, send it again with the current network/orientation state
            if (_needToSendLastContentViewEvent && _lastContentViewEvent != null) {

                AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(_lastContentViewEvent, trackEvent);
                onDispatch(_lastContentViewEvent);
            }
        }
    }

    /**
     * The app state monitor is notified before the tracker's activity is stopped.
     */
    private void handleActivityStop(TrackEvent trackEvent) {
        setEventData(trackEvent.visitorId, trackEvent.getEventsString(), null, null);

        _appStateMonitor.monitorActivityStopped(trackEvent);

        _tracker.stopActivity();
    }

    /**
     * Any destroy of the folio viewer resets both flags. The cached event and overlay monitoring
     * survive a configuration change, such as a rotation, and are ended only on a real finish.
     */
    private void handleActivityDestroyed(TrackEvent trackEvent) {
        if (trackEvent.activityClassName.equals(FOLIOVIEW_ACTIVITY_NAME)) {
            _needToSendLastContentViewEvent = false;
            _folioViewActivityStarted = false;

            // Only finish overlay monitoring when not destroyed due to a config change
            if (!trackEvent.isChangingConfigurations) {
                _lastContentViewEvent = null;
                _overlayMonitor.monitorFolioActivityIsFinishing(trackEvent);
            }
        }
    }

    /**
     * An INIT without an activity is ignored entirely, so the tracker stays null and later
     * non-INIT events keep being dropped. Only the first usable INIT creates the tracker and
     * registers this object with both monitors. Every INIT re-applies the report suite, server,
     * charset, currency and media settings.
     */
    private void handleOnInit(TrackEvent trackEvent) {
        if (trackEvent.activity == null) {
            return;
        }

        if (_tracker == null) {
            _tracker = new CustomAppMeasurement(trackEvent.activity);

            _appStateMonitor.initWithHandler(this);
            _overlayMonitor.initWithHandler(this);
        }

        _tracker.configureMeasurement(trackEvent.reportSuiteId, trackEvent.trackerServer);
        _tracker.setCharSet(trackEvent.charSet);
        _tracker.setCurrencyCode(trackEvent.currencyCode);
        // Offline tracking is switched on each time the tracker is configured.
        _tracker.setOfflineTrackingEnabled(true);

        // ADMS media measurement initialization
        if (null == _mediaTracker) {
            _mediaTracker = ADMS_MediaMeasurement.sharedInstance();
        }
        // Maps media context keys to variable or event names. These match the slots used
        // elsewhere: a.media.name goes to slot 26 (INDEX_VIDEO_NAME), a.media.segment to 28
        // (INDEX_VIDEO_SEGMENT), and a.contentType to 9 (INDEX_OVERLAY_TYPE).
        Hashtable<String, Object> contextDataMap = new Hashtable<String, Object>();
        contextDataMap.put("a.media.name", "eVar26,prop26");
        contextDataMap.put("a.media.segment", "eVar28,prop28");
        contextDataMap.put("a.contentType", "eVar9,prop9");
        contextDataMap.put("a.media.timePlayed", "event37");
        contextDataMap.put("a.media.view", "event38");
        contextDataMap.put("a.media.segmentView", "event36");
        contextDataMap.put("a.media.complete", "event39");

        _mediaTracker.contextDataMapping = contextDataMap;
        _mediaTracker.trackVars = getListOfAllEvarsAndProps();

        // Setup milestones as 25%, 50% and 75% (starts of segments at these milestones are also sent)
        _mediaTracker.trackMilestones = "25,50,75";
        // Segments are cut at the milestone percentages set on the line above.
        _mediaTracker.segmentByMilestones = true;

        // Self for monitor callbacks
        _mediaTracker.delegate = this;
    }

    /**
     * The overlay monitor hears of the close before the close link is sent. The resend flag is set
     * only if the viewer is currently started.
     */
    private void handleAppClose(TrackEvent trackEvent) {
        _overlayMonitor.monitorAppClose(trackEvent);

        trackApplicationLevelEvent(trackEvent);

        // for app_close we want to enable re-sending the last content view event once the viewer starts again
        if (_folioViewActivityStarted) {
            _needToSendLastContentViewEvent = true;
        }
    }

    private void handleAppStart(TrackEvent trackEvent) {
        trackApplicationLevelEvent(trackEvent);
    }

    private void handleAppInstall(TrackEvent trackEvent) {
        trackApplicationLevelEvent(trackEvent);
    }

    private void handleFolioPurchaseEvent(TrackEvent trackEvent) {
        trackApplicationLevelEvent(trackEvent);
    }

    /**
     * Drops a start for a fulfillment id that is already active, so two starts for the same folio
     * send one link. It writes USER_STARTED into the caller's event object itself.
     */
    private void handleFolioDownloadStart(TrackEvent trackEvent) {
        if (_activeDownloads.containsKey(trackEvent.folioFulfillmentId)) {
            return;
        }

        _activeDownloads.put(trackEvent.folioFulfillmentId, FolioDownloadAnalyticsState.DOWNLOAD_RUNNING);
        trackEvent.downloadState = AnalyticsFolioDownloadPathingState.USER_STARTED;

        trackApplicationLevelEvent(trackEvent);
    }

    /**
     * Only downloads in the active map are tracked, and removing the id makes a later complete for
     * it send nothing. Two links are sent: the failure, with a state derived from the error type's
     * text, then a FOLIO_DOWNLOAD_HELPER copy with state FAILED.
     */
    private void handleFolioDownloadFail(TrackEvent trackEvent) {
        if (!_activeDownloads.containsKey(trackEvent.folioFulfillmentId)) {
            return;
        }

        _activeDownloads.remove(trackEvent.folioFulfillmentId);
        trackEvent.downloadState = AnalyticsFolioDownloadPathingState.fromString(trackEvent.errorType.toString());

        trackApplicationLevelEvent(trackEvent);

        trackFolioDownloadHelper(trackEvent, AnalyticsFolioDownloadPathingState.FAILED);
    }

    /**
     * Works on a full copy with type FOLIO_DOWNLOAD_HELPER, so the caller's event keeps its state
     * and error. The copy goes straight to trackApplicationLevelEvent and bypasses onDispatch.
     */
    private void trackFolioDownloadHelper(TrackEvent trackEvent, AnalyticsFolioDownloadPathingState downloadPathingState) {
        TrackEvent downloadEvent = TrackEvent.duplicateEventWithAllProperties(trackEvent, TrackEventType.FOLIO_DOWNLOAD_HELPER);
        downloadEvent.downloadState = downloadPathingState;

        // Clear error type when the helper state is FAILED or PAUSED_BY_ERROR
        if (downloadPathingState.equals(AnalyticsFolioDownloadPathingState.FAILED)
                || downloadPathingState.equals(AnalyticsFolioDownloadPathingState.PAUSED_BY_ERROR)) {
            downloadEvent.errorType = null;
        }
        trackApplicationLevelEvent(downloadEvent);
    }

    /**
     * Sends nothing; it only marks the id active. A later fail or complete for it is then tracked,
     * and a later start for it is dropped.
     */
    private void handleFolioDownloadResume(TrackEvent trackEvent) {
        _activeDownloads.put(trackEvent.folioFulfillmentId, FolioDownloadAnalyticsState.DOWNLOAD_RUNNING);
    }

    /**
     * Only an active id is tracked. Removing it makes a duplicate complete send nothing.
     */
    private void handleFolioDownloadComplete(TrackEvent trackEvent) {
        if (!_activeDownloads.containsKey(trackEvent.folioFulfillmentId)) {
            return;
        }

        _activeDownloads.remove(trackEvent.folioFulfillmentId);
        trackEvent.downloadState = AnalyticsFolioDownloadPathingState.COMPLETED;

        trackApplicationLevelEvent(trackEvent);
    }

    /**
     * The cache holds this event object itself, not a copy. The overlay monitor is told of the
     * content view only after the page view is sent.
     */
    private void handleFolioContentView(TrackEvent trackEvent) {
        // Keep for re-sending after the viewer restarts
        _lastContentViewEvent = trackEvent;
        _needToSendLastContentViewEvent = false;

        trackContentEvent(trackEvent);

        _overlayMonitor.monitorContentView(trackEvent);
    }

    /**
     * An overlay that is already monitored is skipped, so repeated starts send one page view.
     */
    private void handleFolioOverlayStart(TrackEvent trackEvent) {
        if (_overlayMonitor.isOverlayMonitored(trackEvent)) {
            return;
        }

        trackContentEvent(trackEvent);
        _overlayMonitor.monitorOverlayStarted(trackEvent);
    }

    /**
     * The monitor decides whether the stop is sent, but monitorOverlayStopped runs in either case.
     */
    private void handleFolioOverlayStopped(TrackEvent trackEvent) {
        if (_overlayMonitor.shouldSendOverlayStop(trackEvent)) {
            trackContentEvent(trackEvent);
        }

        _overlayMonitor.monitorOverlayStopped(trackEvent);
    }

    /**
     * A link is sent when APP_URL_CLICK is among the types, and a page view otherwise.
     */
    private void handleUrlClick(TrackEvent trackEvent) {
        if (trackEvent.eventTypes.contains(TrackEventType.APP_URL_CLICK)) {
            trackApplicationLevelEvent(trackEvent);
        } else {
            trackContentEvent(trackEvent);
        }
    }

    /**
     * Custom events are sent as page views with all their variables.
     */
    private void handleCustomEvent(TrackEvent trackEvent) {
        trackContentEvent(trackEvent);
    }

    /**
     * Requires an earlier overlay start for this overlay. The video monitor fills the event from
     * that start, then the media session is opened with the video length and default player name
     * and played from the offset.
     */
    private void handleFolioVideoOverlayStart(TrackEvent trackEvent) {
        if (!_overlayMonitor.isOverlayMonitored(trackEvent)) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Start not tracked. No start event for overlay: %s", trackEvent.overlayName);
        } else {
            trackEvent = _overlayMonitor.getVideoOverlayMonitor().updateEventFromStart(trackEvent);
            _mediaTracker.open(trackEvent.overlayName, trackEvent.videoLength, DEFAULT_PLAYER_NAME);
            _mediaTracker.play(trackEvent.overlayName, trackEvent.videoOffset);
        }
    }

    /**
     * Stops at the offset and closes the media session before overlay monitoring for it ends.
     */
    private void handleFolioVideoOverlayStopped(TrackEvent trackEvent) {
        if (!_overlayMonitor.isOverlayMonitored(trackEvent)) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Stop not tracked. No start event for overlay: %s", trackEvent.overlayName);
        } else {
            trackEvent = _overlayMonitor.getVideoOverlayMonitor().updateEventFromStart(trackEvent);
            _mediaTracker.stop(trackEvent.overlayName, trackEvent.videoOffset);
            _mediaTracker.close(trackEvent.overlayName);

            _overlayMonitor.monitorOverlayStopped(trackEvent);
        }
    }

    /**
     * A pause is a media stop without close, so the session stays open for a later play. Pause and
     * resume use the event's own offset without updateEventFromStart.
     */
    private void handleFolioVideoOverlayPaused(TrackEvent trackEvent) {
        if (!_overlayMonitor.isOverlayMonitored(trackEvent)) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Pause not tracked. No start event for overlay: %s", trackEvent.overlayName);
        } else {
            _mediaTracker.stop(trackEvent.overlayName, trackEvent.videoOffset);
        }
    }

    private void handleFolioVideoOverlayResumed(TrackEvent trackEvent) {
        if (!_overlayMonitor.isOverlayMonitored(trackEvent)) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Resume not tracked. No start event for overlay: %s", trackEvent.overlayName);
        } else {
            _mediaTracker.play(trackEvent.overlayName, trackEvent.videoOffset);
        }
    }

    /**
     * Library callback for media state changes. MONITOR events are ignored. OPEN maps to
     * FOLIO_VIDEO_START, CLOSE to FOLIO_VIDEO_STOP, and anything else to FOLIO_VIDEO_SEGMENT. If
     * the video monitor has no event for the media name, nothing is sent. Otherwise that event's
     * variables are set before the media track call.
     */
    @Override
    public void ADMS_MediaMeasurementMonitor(ADMS_Measurement measurement, ADMS_MediaState state) {
        if (state.mediaEvent.equals("MONITOR")) {
            return;
        }

        TrackEventType eventType = TrackEventType.FOLIO_VIDEO_SEGMENT;
        if (state.mediaEvent.equals("OPEN")) {
            eventType = TrackEventType.FOLIO_VIDEO_START;
        } else if (state.mediaEvent.equals("CLOSE")) {
            eventType = TrackEventType.FOLIO_VIDEO_STOP;
        }

        TrackEvent trackEvent = _overlayMonitor.getVideoOverlayMonitor().getMilestoneVideoEvent(state.name, eventType);
        if (trackEvent != null) {
            prepareForVideoEvent(trackEvent);
            _mediaTracker.track(state.name);
        }
    }
}
