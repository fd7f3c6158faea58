package ch.lorleto.cr7_01.analytics.overlays.monitors;

import ch.lorleto.cr7_01.analytics.AnalyticsEventHelper;
import ch.lorleto.cr7_01.analytics.TrackEvent;
import ch.lorleto.cr7_01.analytics.TrackEventType;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.parser.OverlayType;
import ch.lorleto.cr7_01.signal.Signal;

/**
 * A VideoOverlayMonitor is in charge of tracking the overlays started inside the Analytics module
 * and of sending the overlay STOP events at the right time (when a new OverlayStop event is received
 * or when the overlay is not started anymore (closed).
 *
 * In addition to the standard stop monitor, the class provides the video milestone events.
 */
public class VideoOverlayMonitor extends OverlayStopMonitor {

  /**
   * Uses the parent's start-event map, so milestones and the final STOP reuse the same cached
   * event object.
   */
  public VideoOverlayMonitor(Signal.Handler<TrackEvent> handler) {
    super(handler);
  }

  /**
   * Copies the engagement type of the cached start event into the given video event.
   *
   * @param event TrackEvent to update.
   * @return the given event.
   */
  public TrackEvent updateEventFromStart(TrackEvent event) {
    // Only VIDEO events with a cached start are changed. All other events come back unchanged. The
    // event is changed in place and the same instance is returned.
    if (event.overlayType == OverlayType.VIDEO && overlayStartEvents.containsKey(event.overlayName)) {
      TrackEvent startEvent = overlayStartEvents.get(event.overlayName);
      event.engagementType = startEvent.engagementType;
    }
    return event;
  }

  /**
   * Check to see if we are tracking this overlay before proceeding.
   * Milestone events are only tracked if a start event was previously cached for the overlay;
   * otherwise an error is logged and null is returned.
   *
   * If the overlay is tracked, the cached start event is reused with the given milestone type.
   *
   * @param overlayId overlay id.
   * @param type video milestone type.
   * @return TrackEvent.
   */
  public TrackEvent getMilestoneVideoEvent(String overlayId, TrackEventType type) {
    TrackEvent trackEvent;

    // Current trackEvent
    if(!overlayStartEvents.containsKey(overlayId)){
      // Callers get null for an overlay that has no cached start and must handle it.
      DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)", overlayId);
      return null;
    }
    else{
      // Overlay tracked
      trackEvent = overlayStartEvents.get(overlayId);

      // This changes the cached START itself. Each milestone replaces its event types, and a later
      // STOP replaces them again. The same instance is returned on every call.
      trackEvent.eventTypes.clear();
      trackEvent.eventTypes.add(type);
      // The cached event is both target and source here, so no other event supplies network or
      // orientation.
      AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(trackEvent, trackEvent);

    }

    return trackEvent;
  }
}
