/*
 * Builds one mutable analytics hit: a list of event types plus public fields describing the app,
 * device, content and user action, which callers fill in directly after construction. The
 * constructor seeds a single event type and a units count of 1. getName labels the hit by its
 * first event type, and getEventsString joins every type's "eventN" key. The two static copy
 * methods start a new hit of another type that carries over the source's context. The basic copy
 * takes only app, device and report settings, while the full copy also takes the content and
 * action details.
 */
package ch.lorleto.cr7_01.analytics;

import android.app.Activity;

import ch.lorleto.cr7_01.foliomodel.LayoutType;
import ch.lorleto.cr7_01.foliomodel.SupportedOrientations;
import ch.lorleto.cr7_01.foliomodel.parser.OverlayType;

import java.util.LinkedList;
import java.util.List;

public class TrackEvent {

	public static final String CHAR_SET = "UTF-8"; 
	public static final String CURRENCY_CODE = "USD"; 
	public static final String TRACKER_SERVER = "dps.sc.omtrdc.net";
	public static final String SECONDARY_REPORT_SUITE_ACCOUNT = "adp.sj.sec";
	
	/**
	 * Set to 1 by the constructor; neither copy method carries it over, so a duplicate always
	 * starts at 1.
	 */
	public int units;
	/**
	 * Order matters: the first entry names the hit in getName, and all entries feed
	 * getEventsString. The constructor always adds one entry, so the list is non-empty unless a
	 * caller removes it.
	 */
	public List<TrackEventType> eventTypes;
	public Activity activity;
	public String activityClassName;
	public String screenId;
	public String trackerServer;
	public String reportSuiteId;
	public String publicationId;
	public String segmentId;
	public String visitorId;
	public String viewerVersion;
	public String applicationVersion;
	public String osVersion;
	public AnalyticsOrientation orientation;
	public NetworkStatus networkStatus;
	public AnalyticsMarketPlace marketplace;
	public ViewerType viewerType;
	public String currencyCode;
	public String charSet;
	
	public String stackId;
	/**
	 * Product id
	 */
	public String productId;
	public String contentTitle;
	public String overlayName;
	public OverlayType overlayType;
	public String eventContext;
	public String folioNumber;
	public String adTitle;
	public String contentType;
	public String stackTitle; 

	public PurchaseType purchaseType;
	
	public AnalyticsFolioDownloadErrorType errorType;
	
	public AnalyticsFolioDownloadPathingState downloadState;
	
	public String sharingMode;
	
	public String videoName;
	
	public String url;
	
	public UrlDestination urlDestination;
	
	public double videoLength;
	
	public double videoOffset;
	
	public String broker;
	
	public String price;
	
	public String formattedPrice;
	
	public String custom1; 
	
	public String custom2; 
	
	public String custom3;
	
	public String custom4;
	
	public String custom5;
	
	public String startupSource;
	
	public LayoutType folioLayoutType;
	
	public SupportedOrientations folioSupportedOrientations;
	
	public String pushNotificationId;
	
	public EngagementType engagementType;
	
	public String pushNotificationType;
	
	public String folioFulfillmentId;
	
	public String downloadSource;
	
	/**
	 * Neither copy method copies this flag, so a duplicate starts with false.
	 */
	public boolean isChangingConfigurations;

	/**
	 * Only the given type is listed at first; more types can be appended to eventTypes later to
	 * report several events in one hit.
	 */
	public TrackEvent(TrackEventType eventType) {
		units = 1;
		eventTypes = new LinkedList<TrackEventType>();
		eventTypes.add(eventType);
	}
	
	public String getName() {
		// LinkedList.get(0) throws IndexOutOfBoundsException if eventTypes has been emptied.
		return eventTypes.get(0).toString();
	}

	/**
	 * Joins the types' keys in list order, so APP_START followed by APP_URL_CLICK gives
	 * "event1,event31". Helper types contribute "event0".
	 */
	public String getEventsString() {
		StringBuffer result = new StringBuffer();
		for(TrackEventType trackEventType: eventTypes) {
			result.append(trackEventType.getKey()).append(",");
		}
		// Cuts the trailing comma. With an empty list the buffer length is 0, so substring(0, -1)
		// throws StringIndexOutOfBoundsException.
		return result.substring(0, result.length()-1);
	}

	/**
	 * Clones basic analytics properties into a new event of the given type.
	 * 
	 * @param sourceTrackingInfo the event to copy from
	 * @param targetEventType the type of the new event
	 * @return the new event
	 */
	public static TrackEvent duplicateEventWithBasicProperties(TrackEvent sourceTrackingInfo, TrackEventType targetEventType) {
		// A fresh event, so units is back to 1 and eventTypes holds only targetEventType, whatever
		// the source had. Values below are assigned by reference, not deep-copied.
		TrackEvent targetTrackingInfo = new TrackEvent(targetEventType);
		targetTrackingInfo.publicationId = sourceTrackingInfo.publicationId;
		targetTrackingInfo.segmentId = sourceTrackingInfo.segmentId;
		targetTrackingInfo.visitorId = sourceTrackingInfo.visitorId;
		targetTrackingInfo.viewerVersion = sourceTrackingInfo.viewerVersion;
		targetTrackingInfo.applicationVersion = sourceTrackingInfo.applicationVersion;
		targetTrackingInfo.osVersion = sourceTrackingInfo.osVersion;
		targetTrackingInfo.orientation = sourceTrackingInfo.orientation;
		targetTrackingInfo.networkStatus = sourceTrackingInfo.networkStatus;
		targetTrackingInfo.marketplace = sourceTrackingInfo.marketplace;
		targetTrackingInfo.viewerType = sourceTrackingInfo.viewerType;
		targetTrackingInfo.currencyCode = sourceTrackingInfo.currencyCode;
		targetTrackingInfo.charSet = sourceTrackingInfo.charSet;
		targetTrackingInfo.reportSuiteId = sourceTrackingInfo.reportSuiteId;
		targetTrackingInfo.trackerServer = sourceTrackingInfo.trackerServer;
		
		return targetTrackingInfo;
	}
	
	public static TrackEvent duplicateEventWithAllProperties(TrackEvent sourceTrackingInfo, TrackEventType targetEventType) {
		// Takes the shared context from the basic copy, then adds content and action fields. It
		// still leaves out activity, activityClassName, productId, formattedPrice,
		// folioLayoutType, folioSupportedOrientations and isChangingConfigurations.
		TrackEvent targetTrackingInfo = duplicateEventWithBasicProperties(sourceTrackingInfo, targetEventType);
		targetTrackingInfo.folioFulfillmentId = sourceTrackingInfo.folioFulfillmentId;
		targetTrackingInfo.stackId = sourceTrackingInfo.stackId;
		targetTrackingInfo.screenId = sourceTrackingInfo.screenId;
		targetTrackingInfo.contentTitle = sourceTrackingInfo.contentTitle;
		targetTrackingInfo.overlayName = sourceTrackingInfo.overlayName;
		targetTrackingInfo.overlayType = sourceTrackingInfo.overlayType;
		targetTrackingInfo.eventContext = sourceTrackingInfo.eventContext;
		targetTrackingInfo.folioNumber = sourceTrackingInfo.folioNumber;
		targetTrackingInfo.adTitle = sourceTrackingInfo.adTitle;
		targetTrackingInfo.contentType = sourceTrackingInfo.contentType;
		targetTrackingInfo.stackTitle = sourceTrackingInfo.stackTitle;
		targetTrackingInfo.purchaseType = sourceTrackingInfo.purchaseType;
		targetTrackingInfo.errorType = sourceTrackingInfo.errorType;
		targetTrackingInfo.downloadState = sourceTrackingInfo.downloadState;
		targetTrackingInfo.sharingMode = sourceTrackingInfo.sharingMode;
		targetTrackingInfo.videoName = sourceTrackingInfo.videoName;
		targetTrackingInfo.url = sourceTrackingInfo.url;
		targetTrackingInfo.urlDestination = sourceTrackingInfo.urlDestination;
		targetTrackingInfo.videoLength = sourceTrackingInfo.videoLength;
		targetTrackingInfo.videoOffset = sourceTrackingInfo.videoOffset;
		targetTrackingInfo.broker = sourceTrackingInfo.broker;
		targetTrackingInfo.price = sourceTrackingInfo.price;
		targetTrackingInfo.custom1 = sourceTrackingInfo.custom1;
		targetTrackingInfo.custom2 = sourceTrackingInfo.custom2;
		targetTrackingInfo.custom3 = sourceTrackingInfo.custom3;
		targetTrackingInfo.custom4 = sourceTrackingInfo.custom4;
		targetTrackingInfo.custom5 = sourceTrackingInfo.custom5;
		targetTrackingInfo.startupSource = sourceTrackingInfo.startupSource;
		targetTrackingInfo.pushNotificationId = sourceTrackingInfo.pushNotificationId;
		targetTrackingInfo.engagementType = sourceTrackingInfo.engagementType;
		targetTrackingInfo.pushNotificationType = sourceTrackingInfo.pushNotificationType;
		targetTrackingInfo.downloadSource = sourceTrackingInfo.downloadSource;
		return targetTrackingInfo;
	}
	
}
