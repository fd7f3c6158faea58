/*
 * Holds three activity signals, fired by DpsActivity from onPause, onPostResume and onDestroy.
 * Other code subscribes through the getters, which return them typed as Signal. DpsActivity is in
 * the same package, so it reaches the package-private fields directly to call dispatch.
 */
package ch.lorleto.cr7_01.utils;

import android.app.Activity;

import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Signals the pause, destroy and post-resume of every {@link DpsActivity}, which dispatches them.
 */
@Singleton
public class ActivityLifecycleService {

    /**
     * Because the service is a singleton, each signal is shared by every DpsActivity, and
     * listeners tell activities apart by the Activity argument.
     */
    final SignalFactory.SignalImpl<Activity> _pausedSignal;
    final SignalFactory.SignalImpl<Activity> _destroyedSignal;
    final SignalFactory.SignalImpl<Activity> _postResumedSignal;

    @Inject
    public ActivityLifecycleService(SignalFactory signalFactory) {
        _pausedSignal = signalFactory.createSignal();
        _destroyedSignal = signalFactory.createSignal();
        _postResumedSignal = signalFactory.createSignal();
    }

    public Signal<Activity> getActivityPausedSignal() {
        return _pausedSignal;
    }

    public Signal<Activity> getActivityDestroyedSignal() {
        return _destroyedSignal;
    }

    public Signal<Activity> getActivityPostResumedSignal() {
        return _postResumedSignal;
    }
}
