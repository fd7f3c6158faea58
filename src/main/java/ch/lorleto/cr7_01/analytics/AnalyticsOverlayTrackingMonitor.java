package ch.lorleto.cr7_01.analytics;

import ch.lorleto.cr7_01.analytics.overlays.monitors.OverlayStopMonitor;
import ch.lorleto.cr7_01.analytics.overlays.monitors.VideoOverlayMonitor;
import ch.lorleto.cr7_01.foliomodel.parser.OverlayType;
import ch.lorleto.cr7_01.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps the started overlays and sends their STOP events: video overlays in a
 * {@link VideoOverlayMonitor}, all others in an {@link OverlayStopMonitor}. The tracker calls
 * {@link #initWithHandler} on INIT, before any other call.
 */
@Singleton
public class AnalyticsOverlayTrackingMonitor {
    private OverlayStopMonitor _overlayStopMonitor;
    private VideoOverlayMonitor _videoOverlayMonitor;

    @Inject
    public AnalyticsOverlayTrackingMonitor() {
    }

    public void initWithHandler(Signal.Handler<TrackEvent> handler) {
        _overlayStopMonitor = new OverlayStopMonitor(handler);
        _videoOverlayMonitor = new VideoOverlayMonitor(handler);
    }

    private OverlayStopMonitor monitorFor(TrackEvent event) {
        return event.overlayType == OverlayType.VIDEO ? _videoOverlayMonitor : _overlayStopMonitor;
    }

    public boolean isOverlayMonitored(TrackEvent event) {
        return monitorFor(event).isOverlayMonitored(event.overlayName);
    }

    public void monitorOverlayStarted(TrackEvent event) {
        monitorFor(event).monitorOverlayStarted(event);
    }

    public boolean shouldSendOverlayStop(TrackEvent event) {
        return monitorFor(event).shouldSendOverlayStop(event.overlayName);
    }

    public void monitorOverlayStopped(TrackEvent event) {
        monitorFor(event).monitorOverlayStopped(event);
    }

    /**
     * A new content view stops the overlays started on the previous one. Videos are stopped by their
     * own video stop, which may still come (e.g. from the fullscreen player).
     */
    public void monitorContentView(TrackEvent event) {
        _overlayStopMonitor.dispatchOverlayStoppedEvents(event);
    }

    public void monitorAppClose(TrackEvent event) {
        stopAll(event);
    }

    public void monitorFolioActivityIsFinishing(TrackEvent event) {
        stopAll(event);
    }

    private void stopAll(TrackEvent event) {
        _overlayStopMonitor.dispatchOverlayStoppedEvents(event);
        _videoOverlayMonitor.dispatchOverlayStoppedEvents(event);
    }

    public VideoOverlayMonitor getVideoOverlayMonitor() {
        return _videoOverlayMonitor;
    }
}
