/*
 * Shows and hides the action bar and full-screen system UI of a host activity, and hides them
 * again automatically HUD_TIMEOUT milliseconds after each show. showHud reveals the bar and starts
 * a timer, a HudTimerTask posted on the activity's content view; when it fires it calls hideHud,
 * which hides the bar, applies full-screen flags and cancels the timer. The activity is held
 * weakly, so each method checks it for null and quietly does nothing once it is gone. Starting and
 * stopping the timer are synchronized on the controller, which guards the pending task.
 */
package ch.lorleto.cr7_01.folioview.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import ch.lorleto.cr7_01.model.Folio;

import java.lang.ref.WeakReference;

import net.jcip.annotations.GuardedBy;

/**
 * A helper object that controls showing and hiding the HUD (Heads Up Display) on folios.
 */
public class HudViewController {

    /**
     * The timeout for the hud controls to automatically hide after showing.
     */
    static final long HUD_TIMEOUT = 3000;

    /**
     * The weak reference to the host activity
     */
    private final WeakReference<Activity> _activity;

    /**
     * The pending auto-hide task, or null when no countdown is running; it is only replaced or
     * cleared inside the synchronized timer methods.
     */
    @GuardedBy("this") private Runnable _hudTimerTask = null;

    HudViewController(Activity hostActivity) {
        if (hostActivity == null) {
            throw new NullPointerException("Expected a non-null activity!");
        }
        _activity = new WeakReference<Activity>(hostActivity);
    }

    public void initWithFolio(Folio folio) {
        Activity activity = _activity.get();
        if (activity != null) {
            // Android requires window features to be requested before the activity's content is
            // set, so this must run before the activity calls setContentView.
            activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);

            ActionBar actionBar = activity.getActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(folio.getMagazineTitle());
            actionBar.setSubtitle(folio.getFolioNumber());
        }
    }

    public synchronized void startHudTimer() {
        // Cancelling first keeps at most one auto-hide pending, so each call restarts the full
        // 3000 ms countdown instead of adding a second one.
        stopHudTimer();
        _hudTimerTask = new HudTimerTask(this);
        getContentView().postDelayed(_hudTimerTask, HUD_TIMEOUT);
    }

    public synchronized 
    void stopHudTimer() {
        if (_hudTimerTask != null) {
            getContentView().removeCallbacks(_hudTimerTask);
            _hudTimerTask = null;
        }
    }

    @SuppressLint("InlinedApi")
    public void hideHud() {
        Activity activity = _activity.get();

        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            actionBar.hide();
        }

        View view = getContentView();
        if (view != null) {
            // System UI flags are applied only above API 15; on older versions only the action bar
            // is hidden.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

                    view.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }

            // Once hidden there is nothing left to auto-hide, so any pending countdown is dropped.
            stopHudTimer();
        }
    }

    @SuppressLint("InlinedApi")
    public void showHud() {

        Activity activity = _activity.get();

        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            actionBar.show();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                Window window = activity.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        View view = getContentView();
        if (view != null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
            // Every show restarts the countdown: two calls 2000 ms apart leave the HUD visible
            // until 3000 ms after the second call.
            startHudTimer();
        }
    }

    public boolean hudIsVisible() {
        Activity activity = _activity.get();
        return (activity != null) ? activity.getActionBar().isShowing() : false;
    }

    private View getContentView() {

        Activity activity = _activity.get();
        View view = null;

        if (activity != null) {
            // The timer is posted on this view, so HudTimerTask.run executes on the thread that
            // owns the activity's views.
            view = activity.findViewById(android.R.id.content);
        }

        return view;
    }

    static final class HudTimerTask implements Runnable {
        private final HudViewController _controller;

        HudTimerTask(HudViewController controller) {
            _controller = controller;
        }

        @Override
        public void run() {
            _controller.hideHud();
        }
    }

}
