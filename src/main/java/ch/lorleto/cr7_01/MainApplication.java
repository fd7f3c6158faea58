package ch.lorleto.cr7_01;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.utils.Version;

import dagger.ObjectGraph;

/**
 * The application: owns the Dagger graph and knows the activity in front.
 */
public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public static final Version VIEWER_VERSION = new Version(20, 0, 0);

    private static MainApplication _application;
    private static Activity _currentActivity;

    private ObjectGraph _applicationGraph;

    @Override
    public void onCreate() {
        super.onCreate();
        _application = this;
        registerActivityLifecycleCallbacks(this);
        // Stored before anything resolves: the module's providers call back into
        // getApplicationGraph().
        _applicationGraph = ObjectGraph.create(new ApplicationModule(this));
        _applicationGraph.injectStatics();
        // The tracker registers itself for the activity callbacks, so it must exist before the
        // first activity starts to see the app start.
        _applicationGraph.get(TrackerService.class);
    }

    public ObjectGraph getApplicationGraph() {
        return _applicationGraph;
    }

    public static MainApplication getApplication() {
        return _application;
    }

    public static Context getAppContext() {
        return _application;
    }

    /**
     * The activity resumed last, until it is destroyed; null when there is none.
     */
    public static Activity getCurrentActivity() {
        return _currentActivity;
    }

    public static String getResourceString(int resId) {
        return _application.getString(resId);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        _currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (_currentActivity == activity) {
            _currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
