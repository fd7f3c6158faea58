/*
 * Stand-in for the measurement SDK's ADMS_Measurement (com.adobe.adms.measurement, a closed-source jar
 * that cannot be had). It sends nothing anywhere: every page view, link and media call is kept as a hit
 * in HITS (read them from a run or a test) and logged under the tag "ADMS". Only what the app calls.
 */
package com.adobe.adms.measurement;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ADMS_Measurement {
    /** Every hit in the order it was made: the variables set at that time plus "hitType" (page, link, media). */
    public static final List<Map<String, Object>> HITS = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    private static ADMS_Measurement _shared;

    /** Settings that stay across hits (report suites, server, char set, currency, offline). */
    private final Map<String, Object> _config = new LinkedHashMap<String, Object>();
    /** Per-hit variables (visitor id, events, products, eVars, props, page name); clearVars empties them. */
    private final Map<String, Object> _vars = new LinkedHashMap<String, Object>();

    public ADMS_Measurement(Activity activity) {
        synchronized (ADMS_Measurement.class) {
            _shared = this;
        }
    }

    /** The measurement made last, which the media measurement sends its hits through. */
    public static synchronized ADMS_Measurement sharedInstance() {
        return _shared;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        synchronized (map) {
            if (value == null) {
                map.remove(key);
            } else {
                map.put(key, value);
            }
        }
    }

    public void configureMeasurement(String reportSuiteIds, String trackingServer) {
        put(_config, "reportSuiteIds", reportSuiteIds);
        put(_config, "trackingServer", trackingServer);
    }

    public void setCharSet(String charSet) {
        put(_config, "charSet", charSet);
    }

    public void setCurrencyCode(String currencyCode) {
        put(_config, "currencyCode", currencyCode);
    }

    public void setOfflineTrackingEnabled(boolean enabled) {
        put(_config, "offlineTrackingEnabled", enabled);
    }

    public void clearVars() {
        synchronized (_vars) {
            _vars.clear();
        }
    }

    public void setVisitorId(String visitorId) {
        put(_vars, "visitorID", visitorId);
    }

    public void setEvents(String events) {
        put(_vars, "events", events);
    }

    public void setProducts(String products) {
        put(_vars, "products", products);
    }

    public void setEvar(int index, String value) {
        put(_vars, "eVar" + index, value);
    }

    public void setProp(int index, String value) {
        put(_vars, "prop" + index, value);
    }

    public void setAppState(String pageName) {
        put(_vars, "pageName", pageName);
    }

    /** A page view. */
    public void track() {
        record("page", null, null);
    }

    /** A custom link; contextData and variables (may be null) are sent with this hit only. */
    public void trackLink(String linkUrl, String linkType, String linkName, Hashtable<String, Object> contextData,
            Hashtable<String, Object> variables) {
        Map<String, Object> extra = new LinkedHashMap<String, Object>();
        put(extra, "linkURL", linkUrl);
        put(extra, "linkType", linkType);
        put(extra, "linkName", linkName);
        if (variables != null) {
            extra.putAll(variables);
        }
        record("link", extra, contextData);
    }

    /** The started activity's class name goes with every hit until stopActivity. */
    public void startActivity(Activity activity) {
        put(_config, "activity", activity.getClass().getName());
    }

    public void stopActivity() {
        put(_config, "activity", null);
    }

    /**
     * Keeps one hit: settings, current variables, then extra (overrides), and contextData under "contextData".
     */
    public void record(String hitType, Map<String, Object> extra, Map<String, Object> contextData) {
        Map<String, Object> hit = new LinkedHashMap<String, Object>();
        hit.put("hitType", hitType);
        synchronized (_config) {
            hit.putAll(_config);
        }
        synchronized (_vars) {
            hit.putAll(_vars);
        }
        if (extra != null) {
            hit.putAll(extra);
        }
        if (contextData != null) {
            hit.put("contextData", new LinkedHashMap<String, Object>(contextData));
        }
        HITS.add(hit);
        Log.i("ADMS", hit.toString());
    }
}
