/*
 * Lists the trackable analytics events. Each constant carries a display label returned by
 * toString, a short name and an event number that getKey turns into "eventN". Helper events have
 * number 0 and no short name. A fixed set marks which events concern folio content.
 */
package ch.lorleto.cr7_01.analytics;

import java.util.EnumSet;

public enum TrackEventType {

	/**
	 * Columns are the toString label, the short name and the event number. Most short names are
	 * space-padded to ten characters, as in "AppClose  ", and getShortEventName returns them with
	 * the padding.
	 */
	APP_INSTALL			("App Installation", 			"AppInstall", 		3),
	APP_START			("App Startup", 			"AppStartup", 		1),
	APP_CLOSE			("App Close", 				"AppClose  "	, 	5),
	/**
	 * Shares label and number 31 with FOLIO_URL_CLICK, so both give the key "event31".
	 */
	APP_URL_CLICK		("URL Clicks", 				"URLClicks ", 		31),
	
	FOLIO_PURCHASE_START			("Issue Purchase Started", 	"PurStart  ", 		6),
	FOLIO_PURCHASE_COMPLETE			("Issue Purchase Completed","PurComplet", 		7),
	FOLIO_DOWNLOAD_START			("Issue Download Started", 	"DldStart  ", 		8),
	FOLIO_DOWNLOAD_COMPLETE			("Issue Download Completed","DldComplet", 		9),
	FOLIO_DOWNLOAD_FAIL				("Issue Download Failed",   "DldTermErr", 		10),
	FOLIO_DOWNLOAD_RECOVERABLE_ERROR("Issue Download Recoverable Error","DldRecErr ",28),
	FOLIO_DOWNLOAD_CANCEL			("Issue Download Cancelled","DldCancel ",26),
	FOLIO_DOWNLOAD_HELPER			("Issue Download Tracking Helper","DldState  ",29),
	
	/**
	 * Number 0 marks an event without its own number; getKey still returns "event0" for it.
	 */
	FOLIO_DOWNLOAD_RESUME			("Issue Download Resume","DldResume ", 		0),
	/**
	 * A null short name marks a helper event, as the getShortEventName doc states.
	 */
	FOLIO_LOADED					("Helper Event",		   null, 		0),
	
	FOLIO_CONTENT_VIEW	("Content View", "ContView  ", 2),
	FOLIO_CONTENT_BROWSE("Content Browse", "ContBrowse", 4),
	FOLIO_AD_VIEW		("Ad View", "AdView    ", 24),
	FOLIO_EDIT_VIEW		("Edit View", "EditView  ", 35),
	FOLIO_VIDEO_START	("Video Started", "VideoStart", 11),
	FOLIO_VIDEO_RESUME	("Video Resume (Helper)", "VideoResum", 0),
	FOLIO_VIDEO_SEGMENT	("Video Segment", "VideoSeg  ", 0),
	FOLIO_VIDEO_PAUSE	("Video Pause (Helper)", "VideoPause", 0),
	FOLIO_VIDEO_STOP	("Video Stopped", "VideoStop", 12),
	FOLIO_AUDIO_START	("Audio Started", "AudioStart", 13),
	FOLIO_AUDIO_STOP	("Audio Stopped", "AudioStop ", 14),
	FOLIO_OVERLAY_START	("Overlay Started", "OverStart", 15),
	FOLIO_OVERLAY_STOP	("Overlay Stopped", "OverStop", 16),
	FOLIO_URL_CLICK		("URL Clicks", "URLClicks", 31),
	FOLIO_SOCIAL_SHARE	("Article Social Share", "SocialShar", 27),
	
	CUSTOM				("Helper Event", null, 0),
	ACTIVITY_START		("Helper Event", null, 0),
	ACTIVITY_STOP		("Helper Event", null, 0),
	ACTIVITY_DESTROYED	("Helper Event", null, 0),
	INIT				("Helper Event", null, 0);

	private final String _name;
	private final String _shortName;
	private final int _index;
	
	/**
	 * Purchase, download, helper events and FOLIO_VIDEO_SEGMENT are outside this set despite the
	 * FOLIO_ prefix, so isFolioRelatedEvent returns false for them.
	 */
	private static EnumSet<TrackEventType> folioRelatedEvents = EnumSet.of(
			FOLIO_AD_VIEW,
			FOLIO_AUDIO_START,
			FOLIO_AUDIO_STOP,
			FOLIO_CONTENT_BROWSE,
			FOLIO_CONTENT_VIEW,
			FOLIO_EDIT_VIEW,
			FOLIO_OVERLAY_START,
			FOLIO_OVERLAY_STOP,
			FOLIO_SOCIAL_SHARE,
			FOLIO_URL_CLICK,
			FOLIO_VIDEO_PAUSE,
			FOLIO_VIDEO_START,
			FOLIO_VIDEO_STOP,
			FOLIO_VIDEO_RESUME
		);
	
	private TrackEventType(String name, String shortName, int index) {
		this._name = name;
		this._shortName = shortName;
		this._index = index;
	}

	/**
	 * Determines if the event relates to folio content.
	 */
	public static boolean isFolioRelatedEvent(TrackEventType eventType) {
		// EnumSet.contains returns false for null, so a null argument is simply not folio-related.
		return folioRelatedEvents.contains(eventType);
	}

	@Override
	public String toString() {
		return this._name;
	}
	
	/**
	 * @return The event number, or 0 for events without one.
	 */
	public int getIndex(){
		return this._index;
	}
	
	public String getKey() {
		// FOLIO_CONTENT_VIEW gives "event2", and every helper event gives "event0".
		return "event" + this._index;
	}
	
	/**
	 * @return The short event name, or null for helper events.
	 */
	public String getShortEventName(){
		return this._shortName;
	}

}
