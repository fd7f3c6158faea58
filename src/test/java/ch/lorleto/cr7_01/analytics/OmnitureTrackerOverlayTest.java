/*
 * Tests how OmnitureTracker pairs overlay start and stop hits with content views, sending
 * TrackEvents straight to one tracker instead of going through the UI. setUp gives the tracker its
 * two monitors, dispatches INIT with a bare activity and then clears the hits, so each test sees
 * only its own. hits() reduces every recorded hit to a short string so that one comparison checks
 * the whole sequence.
 */
package ch.lorleto.cr7_01.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import ch.lorleto.cr7_01.foliomodel.parser.OverlayType;

import com.adobe.adms.measurement.ADMS_Measurement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OmnitureTrackerOverlayTest {
    /**
     * JUnit builds a new instance of the class for each test, so every test gets a fresh tracker.
     */
    private final OmnitureTracker _tracker = new OmnitureTracker();

    @Before
    public void setUp() {
        // The tracker is made with new rather than taken from the app's graph, so its monitors are
        // set by hand.
        _tracker._appStateMonitor = new AnalyticsAppStartCloseMonitor();
        _tracker._overlayMonitor = new AnalyticsOverlayTrackingMonitor();
        TrackEvent init = new TrackEvent(TrackEventType.INIT);
        init.activity = Robolectric.buildActivity(Activity.class).get();
        // INIT goes first, and the hits it records are cleared on the next line.
        _tracker.onDispatch(init);
        ADMS_Measurement.HITS.clear();
    }

    private TrackEvent overlayEvent(TrackEventType type, String name, OverlayType overlayType) {
        TrackEvent event = new TrackEvent(type);
        event.overlayName = name;
        event.overlayType = overlayType;
        // Every overlay event carries the same video length of 8.
        event.videoLength = 8;
        return event;
    }

    /** Each hit as "events/eVar8" for page hits and "media:event/eVar26" for media hits. */
    private static List<String> hits() {
        List<String> result = new ArrayList<String>();
        for (Map<String, Object> hit : ADMS_Measurement.HITS) {
            // Media hits are marked by hitType "media", and their event name sits inside
            // contextData.
            if ("media".equals(hit.get("hitType"))) {
                result.add("media:" + ((Map<?, ?>) hit.get("contextData")).get("a.media.event") + "/" + hit.get("eVar26"));
            } else {
                result.add(hit.get("events") + "/" + hit.get("eVar8"));
            }
        }
        return result;
    }

    @Test
    public void buttonStartIsStoppedByNextContentView() {
        _tracker.onDispatch(overlayEvent(TrackEventType.FOLIO_OVERLAY_START, "button", OverlayType.BUTTON));
        _tracker.onDispatch(overlayEvent(TrackEventType.FOLIO_OVERLAY_START, "button", OverlayType.BUTTON));
        _tracker.onDispatch(new TrackEvent(TrackEventType.FOLIO_CONTENT_VIEW));
        _tracker.onDispatch(new TrackEvent(TrackEventType.FOLIO_CONTENT_VIEW));

        // Two starts of the same button give a single event15. The first content view records
        // event2 and then stops the button with event16; the second content view has nothing left
        // to stop.
        assertEquals("[event15/button, event2/, event16/button, event2/]", hits().toString());
    }

    @Test
    public void contentViewDoesNotStopAVideo() {
        _tracker.onDispatch(overlayEvent(TrackEventType.FOLIO_OVERLAY_START, "video", OverlayType.VIDEO));
        _tracker.onDispatch(overlayEvent(TrackEventType.FOLIO_VIDEO_START, "video", OverlayType.VIDEO));
        _tracker.onDispatch(new TrackEvent(TrackEventType.FOLIO_CONTENT_VIEW));

        // The video's start and its media OPEN stand, and the content view adds only event2, with
        // no event16 for the video.
        assertEquals("[event15/video, media:OPEN/video, event2/]", hits().toString());
    }
}
