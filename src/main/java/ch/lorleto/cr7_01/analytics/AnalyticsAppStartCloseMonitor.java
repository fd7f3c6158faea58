/*
 * Turns activity start and stop events into app-level APP_START, APP_INSTALL and APP_CLOSE events
 * and sends them to a single handler. The first started activity after init, or after a close,
 * triggers APP_START, plus APP_INSTALL when a stored preference flag is still unset. The class
 * names of started activities are kept in a list, and APP_CLOSE fires once that list empties on a
 * stop that is not a configuration change. Until initWithHandler is called, both monitor methods
 * do nothing.
 */
package ch.lorleto.cr7_01.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.utils.SharedPreferencesFactory;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsAppStartCloseMonitor {
    /**
     * Stored in the "AnalyticsPrefs" preferences; once true, APP_INSTALL is never dispatched again
     * for this install.
     */
    public static final String APP_INSTALLED_PREFERENCES_KEY = "appInstalled";

    @Inject SharedPreferencesFactory _sharedPreferencesFactory;

    private Signal.Handler<TrackEvent> _handler;
    /**
     * A list rather than a set, so an activity class started twice has two entries and needs two
     * stops before the app counts as closed.
     */
    private List<String> _startedActivities;
    /**
     * True right after init and after each APP_CLOSE, so only the next start emits APP_START.
     */
    private boolean _shouldDispatchStartupEvent;

    @Inject
    public AnalyticsAppStartCloseMonitor() {
        this._handler = null;
    }

    /**
     * Only the first call takes effect; later calls keep the first handler and do not reset the
     * started list or the startup flag.
     */
    public void initWithHandler(Signal.Handler<TrackEvent> handler) {
        if (_handler == null) {
            this._handler = handler;
            this._startedActivities = new LinkedList<String>();
            this._shouldDispatchStartupEvent = true;
        }
    }


    public void monitorActivityStarted(TrackEvent startEvent) {
        if (_handler == null) {
            return;
        }

        _startedActivities.add(startEvent.activityClassName);

        // Both app events copy the basic properties of the triggering activity's start event.
        if (_shouldDispatchStartupEvent) {
            TrackEvent appStartEvent = TrackEvent.duplicateEventWithBasicProperties(
                    startEvent, TrackEventType.APP_START);
            _handler.onDispatch(appStartEvent);

            // The flag is written after the install event is dispatched, so the next startup reads
            // it as true.
            if (isFreshInstall()) {
                TrackEvent appInstallEvent = TrackEvent.duplicateEventWithBasicProperties(
                        startEvent, TrackEventType.APP_INSTALL);
                _handler.onDispatch(appInstallEvent);
                persistInstalledFlag();
            }

            _shouldDispatchStartupEvent = false;
        }
    }

    private boolean isFreshInstall() {
        return !_sharedPreferencesFactory
                .getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE)
                .getBoolean(APP_INSTALLED_PREFERENCES_KEY, false);
    }

    private void persistInstalledFlag() {
        SharedPreferences.Editor editor = _sharedPreferencesFactory
                .getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE)
                .edit();
        editor.putBoolean(APP_INSTALLED_PREFERENCES_KEY, true);
        // apply writes asynchronously and does not report failure.
        editor.apply();
    }

    public void monitorActivityStopped(TrackEvent stopEvent) {
        if (_handler == null) {
            return;
        }

        // remove deletes one matching entry and returns false if the activity was never recorded,
        // so an unmatched stop never closes the app.
        boolean wasStarted = _startedActivities.remove(stopEvent.activityClassName);

        // The app is considered closed once the last started activity stops for good
        if (wasStarted
                && !stopEvent.isChangingConfigurations
                && _startedActivities.size() == 0) {
            TrackEvent closeEvent = TrackEvent.duplicateEventWithBasicProperties(
                    stopEvent, TrackEventType.APP_CLOSE);
            _handler.onDispatch(closeEvent);
            // Example: A starts, rotates (stop with isChangingConfigurations, list empties, no
            // close) and starts again without a new APP_START; when A later stops for real,
            // APP_CLOSE fires and the next start emits APP_START again.
            _shouldDispatchStartupEvent = true;
        }
    }
}
