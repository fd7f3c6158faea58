package ch.lorleto.cr7_01.analytics.overlays.monitors;

import ch.lorleto.cr7_01.analytics.AnalyticsEventHelper;
import ch.lorleto.cr7_01.analytics.TrackEvent;
import ch.lorleto.cr7_01.analytics.TrackEventType;
import ch.lorleto.cr7_01.signal.Signal;

import java.util.HashMap;
import java.util.Map;

/**
 * An OverlayStopMonitor is in charge of tracking the overlays started inside the Analytics module
 * and of sending the overlay STOP events at the right time (when a new OverlayStop event is received
 * or when the overlay is not started anymore (closed).
 */
public class OverlayStopMonitor {

  /** Handler called when a Stop event has been dispatched */
  private Signal.Handler<TrackEvent> _handler;

  /**
   * Name of the overlay whose STOP event is currently being dispatched.
   */
  private String _currentOverlayBeingStopped;

  /** Tracking events corresponding to the overlays started. */
  protected Map<String, TrackEvent> overlayStartEvents;

  /**
   * Each STOP is sent to this handler. The map is keyed by overlay name and holds the cached START
   * event for each overlay that has not been stopped yet.
   */
  public OverlayStopMonitor(Signal.Handler<TrackEvent> handler) {
    _handler = handler;
    overlayStartEvents = new HashMap<String, TrackEvent>();
  }

  /**
   * Checks if an overlay (with given id) is currently monitored for any stop event.
   *
   * @param id overlay id.
   * @return Returns true if the overlay is currently being tracked, false otherwise.
   */
  public boolean isOverlayMonitored(String id) {
    // Keys come from event.overlayName, so "id" here is the same value as the overlay name used
    // elsewhere.
    return overlayStartEvents.containsKey(id);
  }

  /**
   * Checks if a STOP event is currently being dispatched for the given overlay.
   *
   * @param name overlay name.
   * @return Returns true if the overlay name corresponds to the overlay currently being stopped, false otherwise.
   */
  public boolean shouldSendOverlayStop(String name) {
    // True only while the handler is running inside dispatchOverlayStoppedEvent, so the handler
    // can tell a STOP sent by this monitor from any other. A null name always gives false.
    return _currentOverlayBeingStopped != null && _currentOverlayBeingStopped.equals(name);
  }

  /**
   * Dispatches STOP events for all tracked overlays.
   * The event passed is used to set the network and orientation.
   *
   * @param overlayStopEvent TrackEvent dispatch.
   */
  public void dispatchOverlayStoppedEvents(TrackEvent overlayStopEvent) {
    // We iterate over a copy, as dispatches cause overlays to be removed
    for (String overlayId : overlayStartEvents.keySet().toArray(new String[0])) {
      // Every overlay gets the same stopEvent as its source for network and orientation. The order
      // follows HashMap iteration and is not specified.
      dispatchOverlayStoppedEvent(overlayId, overlayStopEvent);
    }
  }

  /**
   * Based on the TrackEvent dispatched, determines if the overlay must be monitored for
   * any dispatch.
   *
   * @param event TrackEvent dispatch.
   */
  public void monitorOverlayStarted(TrackEvent event) {
    // The first START wins. Later STARTs for the same name are ignored until it is stopped, so the
    // cached event keeps the fields of the original start.
    if (!isOverlayMonitored(event.overlayName)) {
      overlayStartEvents.put(event.overlayName, event);
    }
  }

  /**
   * Based on the TrackEvent dispatched, determines if a Stop event must be generated and
   * dispatched.
   *
   * @param event TrackEvent dispatch.
   */
  public void monitorOverlayStopped(TrackEvent event) {
    // A STOP for an overlay that is not monitored is dropped, and nothing is sent.
    if (isOverlayMonitored(event.overlayName)) {
      dispatchOverlayStoppedEvent(event.overlayName, event);
    }
  }

  /**
   * Dispatches a stop event for a given overlay.
   * The important attributes are set (network and orientation) based on the specified
   * {@code stopEvent}.
   *
   * @param overlayId overlay id.
   * @param stopEvent TrackEvent dispatch.
   */
  private void dispatchOverlayStoppedEvent(String overlayId, TrackEvent stopEvent) {
    // We send a registered Start Event, updated with Stop event info.
    TrackEvent stopTracking = overlayStartEvents.get(overlayId);

    // The entry is removed before the handler runs. A stop for the same overlay triggered from
    // inside the handler finds null and sends nothing.
    if(stopTracking != null) {
      // The cached START object itself is changed and sent as the STOP, so its only event type
      // afterwards is FOLIO_OVERLAY_STOP.
      stopTracking.eventTypes.clear();
      stopTracking.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);

      AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(stopTracking, stopEvent);

      // We don't need this one anymore.
      overlayStartEvents.remove(overlayId);

      // Marks the overlay as being stopped for the duration of the dispatch
      _currentOverlayBeingStopped = overlayId;

      // Dispatching the STOP
      _handler.onDispatch(stopTracking);

      // Cleaning up.
      _currentOverlayBeingStopped = null;
    }
  }

}
