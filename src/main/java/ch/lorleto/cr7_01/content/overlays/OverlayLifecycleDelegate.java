/*
 * Extends the generic content lifecycle with two overlay concerns. First, it registers the
 * overlay's view with an optional binding service while the overlay is in view, near or far.
 * Second, it can auto start the overlay: a DelayedStarter, which may wait on an executor thread,
 * calls onAutoStart once the overlay is in view and focused. The wait is cut short by moving near,
 * far or out of range, or by calling manuallyStart.
 */
package ch.lorleto.cr7_01.content.overlays;

import ch.lorleto.cr7_01.content.IContent;
import ch.lorleto.cr7_01.content.LoadPriority;
import ch.lorleto.cr7_01.content.LoadSubPriority;
import ch.lorleto.cr7_01.content.delegates.ContentLifecycleDelegate;
import ch.lorleto.cr7_01.content.delegates.IContentLifecycle;
import ch.lorleto.cr7_01.content.overlays.binding.OverlayBindingActionService;
import ch.lorleto.cr7_01.foliomodel.Overlay;
import ch.lorleto.cr7_01.model.Article;

import java.util.concurrent.Executor;

public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {
    private int _autoStartDelay;
    /**
     * While this holds a starter, later onInView calls do not schedule another one; onUnfocus
     * clears it.
     */
    private DelayedStarter _starter;
    private Executor _executor;
    private OverlayBindingActionService _bindingService;
    private boolean _autoStart;

    /**
     * The defaults are no binding service and an auto start with no delay and no executor, so the
     * auto start check runs synchronously inside onInView.
     */
    public OverlayLifecycleDelegate(IContent content) {
        this(content, null, true, 0, null);
    }

    public OverlayLifecycleDelegate(IContent content, boolean autoStart) {
        this(content, null, autoStart, 0, null);
    }

    public OverlayLifecycleDelegate(IContent content, int autoStartDelay, Executor executor) {
        this(content, null, true, autoStartDelay, executor);
    }

    public OverlayLifecycleDelegate(IContent content, boolean autoStart, int autoStartDelay, Executor executor) {
        this(content, null, autoStart, autoStartDelay, executor);
    }

    public OverlayLifecycleDelegate(IContent content, OverlayBindingActionService bindingService) {
        this(content, bindingService, false, 0, null);
    }

    public OverlayLifecycleDelegate(IContent content, OverlayBindingActionService bindingService, boolean autoStart, int autoStartDelay, Executor executor) {
        super(content, LoadPriority.ContentType.OVERLAY);
        _bindingService = bindingService;
        _autoStart = autoStart;
        _autoStartDelay = autoStartDelay;
        _executor = executor;
    }

    @Override
    public void onInView() {
        registerWithBindingService();
        super.onInView();
        // A zero or negative delay starts at once, on the executor if one is set and otherwise on
        // the calling thread. A positive delay always goes to the executor, so that path needs
        // one.
        if (_autoStart && _starter == null) {
            // Auto start, delayed on the executor if a delay is set
            if (_autoStartDelay <= 0) {
                _starter = new DelayedStarter(0);
                if (_executor != null) {
                    _executor.execute(_starter);
                } else {
                    _starter.run();
                }
            } else {
                _starter = new DelayedStarter(_autoStartDelay);
                _executor.execute(_starter);
            }
        }
    }

    /**
     * Called on auto start while the overlay is in view and focused.
     */
    public void onAutoStart() {
    }

    /**
     * Throws unless the overlay is in view. Otherwise it only cancels a pending auto start and
     * leaves the starter set, so no further auto start happens until the next unfocus.
     */
    public void manuallyStart() {
        if (_state != IContentLifecycle.LifecycleState.IN_VIEW) {
            throw new IllegalStateException("Overlay must be InView in order to start");
        } else if (_starter != null) {
            _starter.cancel();
        }
    }

    @Override
    public void onNear(LoadSubPriority subPriority) {
        registerWithBindingService();
        super.onNear(subPriority);
        if (_starter != null) {
            _starter.cancel();
        }
    }

    @Override
    public void onFar(LoadSubPriority subPriority) {
        registerWithBindingService();
        super.onFar(subPriority);
        if (_starter != null) {
            _starter.cancel();
        }
    }

    /**
     * Leaving the far range cancels any waiting auto start and removes the overlay from the
     * binding service. That registration was made in onInView, onNear or onFar.
     */
    @Override
    public void onExitFar() {
        super.onExitFar();
        if (_starter != null) {
            _starter.cancel();
        }
        unregisterWithBindingService();
    }

    @Override
    public void onUnfocus() {
        // Dropping the reference lets the next onInView schedule a new starter. A starter that is
        // still waiting is not canceled here, but it skips onAutoStart because it checks focus
        // again after waking.
        super.onUnfocus();
        _starter = null;
    }

    private void registerWithBindingService() {
        // Whenever a binding service is set, the content's view must implement IOverlayView, or
        // these casts throw.
        if (_bindingService != null) {
            Article article = ((IOverlayView) _content.getView()).getArticle();
            Overlay overlay = ((IOverlayView) _content.getView()).getData();
            _bindingService.registerOverlay(article, overlay, _content.getView());
        }
    }

    private void unregisterWithBindingService() {
        if (_bindingService != null) {
            Article article = ((IOverlayView) _content.getView()).getArticle();
            Overlay overlay = ((IOverlayView) _content.getView()).getData();
            _bindingService.unregisterOverlay(article, overlay);
        }
    }

    private class DelayedStarter implements Runnable {
        private int _delay;

        private boolean _canceled = false;

        public DelayedStarter(int delay) {
            _delay = delay;
        }

        @Override
        synchronized public void run() {
            // wait releases this monitor, so cancel can enter, set the flag and wake the wait
            // early; an interrupt is ignored and also ends the wait. For example, a 500 ms delay
            // canceled after 100 ms wakes at 100 ms and skips onAutoStart.
            if (_delay > 0) {
                try {
                    this.wait(_delay);
                } catch (InterruptedException e) {
                }
            }
            if (!_canceled) {
                // Even when not canceled, onAutoStart runs only if the overlay is still in view
                // and focused at this moment.
                if (_state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused) {
                    onAutoStart();
                }
            }
        }

        synchronized public void cancel() {
            _canceled = true;
            notifyAll();
        }

    }
}
