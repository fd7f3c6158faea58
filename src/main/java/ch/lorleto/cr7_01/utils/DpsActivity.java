package ch.lorleto.cr7_01.utils;

import android.app.Activity;

import javax.inject.Inject;

/**
 * Base of the viewer's activities: reports their pause, destroy and post-resume to
 * {@link ActivityLifecycleService}. Subclasses inject themselves in their constructor, which
 * fills this field too.
 */
public class DpsActivity extends Activity {

    @Inject
    ActivityLifecycleService _activityLifecycleService;

    @Override
    protected void onPause() {
        super.onPause();
        _activityLifecycleService._pausedSignal.dispatch(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        _activityLifecycleService._postResumedSignal.dispatch(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _activityLifecycleService._destroyedSignal.dispatch(this);
    }
}
