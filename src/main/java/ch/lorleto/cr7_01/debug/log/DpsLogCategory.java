package ch.lorleto.cr7_01.debug.log;

/**
 * This enumeration describes all the different tags that our specific app will log using. It helps
 * us by determining which tags are enabled, and also provides a gate-keeper such that tags can only
 * be given a certain size.
 * 
 * In order to add a new log tag you simply add an enum entry here, and use
 * "DpsLog.d(MyLogTagName, "message")". For instance, "DpsLog.d(RENDERER, "frame size is: %d", x)";
 * 
 * Logging through DpsLog allows all logging in a given category to be stopped.
 */
public enum DpsLogCategory
{
    ACTIVITY("ACTIVITY"),
    ANALYTICS("ANALYTICS"),
    AUTHENTICATION("AUTHENTICATION"),
    AUTH_VIEW("AUTH VIEW"),
    BACKGROUND_SERVICE("BACKGROUND SERVICE"),
    BITMAP_POOLING("BITMAP POOLING"),
    CONFIG("CONFIG"),
    CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),
    DATABASE("DATABASE"),
    DISTRIBUTION("DISTRIBUTION"),
    DOWNLOAD("DOWNLOAD"),
    ENTITLEMENT("ENTITLEMENT"),
    EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
    FOLIO_ARCHIVE("FOLIO ARCHIVE"),
    FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),
    FOLIO_CONTROLLER("FOLIO CONTROLLER"),
    FOLIO_PROCESSING("FOLIO PROCESSING"),
    FOLIO_VIEW("FOLIO VIEW"),
    FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),
    GESTURE("GESTURE"),
    PURCHASING("PURCHASING"),
    HYPERLINKS("HYPERLINKS"),
    IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"),
    JS_BRIDGE("JS BRIDGE"),
    LIBRARY_UPDATE("LIBRARY_UPDATE"),
    LIBRARY_VIEW("LIBRARY VIEW"),
    LOG_TEST("LOG TEST"),
    MODEL("MODEL"),
    MSO("MSO"),
    NETWORK("NETWORK"),
    OPERATIONS("OPERATIONS"),
    OVERLAYS("OVERLAYS"),
    PDF("PDF"),
    PREVIEW_IMAGES("PREVIEW IMAGES", false),
    REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),
    RENDERER("RENDERER", false),
    SETTINGS("SETTINGS"),
    TOC("TOC"),
    TEMPORARY("TEMPORARY"),
    PERFORMANCE("PERFORMANCE"),
    PERSISTENTCACHE("PERSISTENTCACHE"),
    UTILS("UTILS"),
    VIDEO("VIDEO"),
    WEBVIEW("WEBVIEW"),
    ;

    private static final String INVALID_TAG = "INVALIDTAG";
    /**
     * Longer tags are cut to their first 23 characters, the limit Android's Log.isLoggable
     * enforces on older releases. "EXTERNAL INTENT HANDLER" is exactly 23 characters and so fits.
     */
    private static final int MAX_TAG_LENGTH = 23;
    /**
     * Every category starts enabled unless its second constructor argument says otherwise, as for
     * PREVIEW_IMAGES and RENDERER.
     */
    private boolean _isEnabled = true;
    private final String _tag;

    DpsLogCategory(final String tag) {
        String myTag = tag;

        // A null tag would fail at length(), so it is replaced with a fixed placeholder before
        // truncation.
        if (tag == null) {
            myTag = INVALID_TAG;
        }

        _tag = myTag.length() > MAX_TAG_LENGTH ? myTag.substring(0, MAX_TAG_LENGTH) : myTag;
    }

    DpsLogCategory(final String tag, final boolean enabled) {
        this(tag);
        _isEnabled = enabled;
    }

    public boolean isEnabled() {
        return _isEnabled;
    }

    /**
     * This call allows for logging to be enabled/disabled for a given category.
     * 
     * @param enabled
     *            True to enable this category for logging, false to disable it.
     */
    public void setEnabled(final boolean enabled) {
        // Each constant exists once per process, so this change affects every logger using the
        // category until it is changed again.
        _isEnabled = enabled;
    }

    public String getTag() {
        return _tag;
    }
}
