/*
 * Decides when a web overlay view loads, reloads or unloads its content as the overlay moves
 * through lifecycle callbacks from OverlayLifecycleDelegate. Each override calls super first and
 * then acts. Content is loaded eagerly on near, in-view and focus only when auto-start is on with
 * a zero delay. onAutoStart loads whenever auto-start is on, and exiting far always unloads. Every
 * action is posted to the view's message queue, so it runs on the UI thread after the current
 * callback returns.
 */
package ch.lorleto.cr7_01.content.overlays.web;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.content.LoadSubPriority;
import ch.lorleto.cr7_01.content.delegates.IContentLifecycle;
import ch.lorleto.cr7_01.content.overlays.OverlayLifecycleDelegate;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;

import java.util.concurrent.Executor;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate {

    private final WebOverlayView _webOverlayView;
	private final boolean _shouldAutoStart;
	private final int _autoStartDelay;

	public WebOverlayLifecycleDelegate(WebOverlayView webOverlayFragment, boolean shouldAutoStart, int autoStartDelay, Executor service) {
		super(webOverlayFragment, shouldAutoStart, autoStartDelay, service);

		_webOverlayView = webOverlayFragment;
		_autoStartDelay = autoStartDelay;
        _shouldAutoStart = shouldAutoStart;
		// Injection comes after super, so the superclass constructor cannot rely on members
		// injected for this class.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onAutoStart() {
	    super.onAutoStart();
	    DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");
		// With auto-start on and a delay of, say, 500, this is the only hook that loads, because
		// the other hooks require a zero delay.
		if (_shouldAutoStart) {
			loadContent();
		} 
	}

	@Override
	public void onNear(LoadSubPriority prio) {
	    super.onNear(prio);
	    DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
		// The same condition guards onNear, onInView and onFocus, so a page may get several
		// loadContent posts, and the view's loadContent has to tolerate repeats.
		if (_shouldAutoStart && _autoStartDelay == 0) {
			loadContent();
		} 
	}

	@Override
	public void onInView() {
	    super.onInView();
	    DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
		if (_shouldAutoStart && _autoStartDelay == 0) {
			loadContent();
		} 
	}

	@Override
	public void onExitFar() {
	    super.onExitFar();
	    DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
		// Leaving the far range always unloads, whatever the auto-start settings.
		unloadContent();
	}

	@Override
	public void onUnfocus() {
	    super.onUnfocus();
	    DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
		// If we are already alive, reload, else unload.
		if (_state.ordinal() > IContentLifecycle.LifecycleState.OUTSIDE.ordinal() && _shouldAutoStart && _autoStartDelay == 0) {
			// For example, with delay 0 and auto-start on, an alive overlay is reloaded on
			// unfocus, while a delay of 500 makes it unload instead.
			reloadContent();
		} else  {
			unloadContent();
		} 
	}

	@Override
	public void onFocus() {
	    super.onFocus();
	    DpsLog.d(DpsLogCategory.WEBVIEW, "onFocus()");
		if (_shouldAutoStart && _autoStartDelay == 0) {
			loadContent();
		}
	}
	
	private void loadContent() {
	    // Posting defers the load to the view's queue, so it runs on the UI thread even when
	    // lifecycle callbacks arrive elsewhere.
	    _webOverlayView.post(new Runnable() {
            @Override
            public void run() {
                _webOverlayView.loadContent();
            }
        });
	}
	
	private void reloadContent() {
	    _webOverlayView.post(new Runnable() {
            @Override
            public void run() {
                _webOverlayView.reloadContent();
            }
        });
	}
	
	private void unloadContent() {
        _webOverlayView.post(new Runnable() {
            @Override
            public void run() {
                _webOverlayView.unloadContent();
            }
        });
	}

}
