/*
 * Shows a button overlay as an image button whose normal and pressed pictures are rendered
 * asynchronously from the overlay's assets for the current orientation. A lifecycle delegate
 * drives the loading. Coming near or into view starts rendering. Going far or exiting far cancels
 * the renders and releases the bitmaps, and exiting far also saves the pressed state to the
 * overlay data store that the constructor reads back. Touches arrive through the gesture listener
 * rather than onTouchEvent: a plain tap dispatches a CLICK event on the event signal, while
 * scrolls, scales, double taps and long presses mark the gesture handled and suppress that click.
 * Match bindings set the pressed state through handleMatch.
 */
package ch.lorleto.cr7_01.content.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.analytics.overlays.ITrackableOverlay;
import ch.lorleto.cr7_01.analytics.overlays.OverlayStartTracker;
import ch.lorleto.cr7_01.analytics.overlays.OverlayTracker;
import ch.lorleto.cr7_01.content.AbstractRenderer;
import ch.lorleto.cr7_01.content.IContent;
import ch.lorleto.cr7_01.content.LoadSubPriority;
import ch.lorleto.cr7_01.content.RendererFactory;
import ch.lorleto.cr7_01.content.delegates.ContentLifecycleDelegate;
import ch.lorleto.cr7_01.content.delegates.IContentLifecycle;
import ch.lorleto.cr7_01.content.overlays.binding.IBindableOverlayView;
import ch.lorleto.cr7_01.content.overlays.binding.OverlayBindingActionService;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.Asset;
import ch.lorleto.cr7_01.foliomodel.ButtonOverlay;
import ch.lorleto.cr7_01.foliomodel.IOverlayBinding;
import ch.lorleto.cr7_01.foliomodel.MatchOverlayBinding;
import ch.lorleto.cr7_01.foliomodel.OnEventOverlayBinding;
import ch.lorleto.cr7_01.foliomodel.parser.OverlayType;
import ch.lorleto.cr7_01.folioview.gesture.HasOnDoubleTapListener;
import ch.lorleto.cr7_01.folioview.gesture.HasOnGestureListener;
import ch.lorleto.cr7_01.folioview.gesture.OnGestureListener;
import ch.lorleto.cr7_01.image.RefCountedBitmap;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Orientation;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.concurrent.ThreadUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An overlay view displaying an image button.
 */
public class ButtonOverlayView extends ImageButton implements
        IContent,
        IBindableOverlayView,
        HasOnGestureListener,
        HasOnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener,
        ITrackableOverlay {

    private OnGestureListener.SimpleOnGestureListener _gestureListener = null;
    /**
     * Set once the current gesture has been consumed by a scroll, scale, double tap, long press or
     * the click itself; onUp dispatches CLICK only while it is still false.
     */
    private boolean _gestureHandled;
    /**
     * Pressed state captured in onDown, so cancelling callbacks can put it back and tracking
     * start/stop fires only when the button was not already pressed, for example when it is held
     * selected by a match binding.
     */
    private boolean _isPressedBeforeOnDown = false;
    /**
     * Mirror of the last value passed to setPressed, read by onWindowFocusChanged to reapply the
     * state after the superclass handles the focus change.
     */
    private boolean _pressed;

    /**
     * Renderer, pending render and loaded bitmap for the unpressed image; all three stay null when
     * the orientation has no normal asset.
     */
    private AbstractRenderer _upStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    private RefCountedBitmap _upStateBitmap = null;

    /**
     * Same triple for the pressed image; without a down asset the button shows the up image in
     * every state.
     */
    private AbstractRenderer _downStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    private RefCountedBitmap _downStateBitmap = null;

    /**
     * Set when both bitmaps finish while the view has no handler, that is, before it is attached,
     * so onAttachedToWindow builds the drawable instead of posting it.
     */
    private AtomicBoolean _updateDrawableOnAttach = new AtomicBoolean(false);
    private final OverlayBindingActionService _bindingService;
    private final RendererFactory _rendererFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayTracker _tracker;

    private SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private SignalFactory.SignalImpl<Event> _eventSignal;

    private final Article _article;
    private final ButtonOverlay _overlay;
    private Orientation _orientation;
    /**
     * True when any binding is a MatchOverlayBinding; lifting a tap then leaves the pressed look
     * for the binding to control.
     */
    private final boolean _hasMatchBinding;
    private final Asset _upStateAsset;
    private final Asset _downStateAsset;

    private ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Only configures the view; no rendering starts until the lifecycle delegate reports near or
     * in view.
     */
    ButtonOverlayView(Article article, ButtonOverlay overlay, IOverlayDataStore overlayDataStore, Context context,
                      Orientation orientation, OverlayBindingActionService bindingService,
                      RendererFactory rendererFactory, SignalFactory signalFactory, ThreadUtils threadUtils,
                      TrackerService trackerService) {
        super(context);
        _bindingService = bindingService;
        _rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        _tracker = new OverlayStartTracker(trackerService, overlay, article, OverlayType.BUTTON);
        _propertyChangeSignal = _signalFactory.createSignal();
        _eventSignal = _signalFactory.createSignal();
        _article = article;
        _overlay = overlay;
        _orientation = orientation;

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // The scan stops at the first match binding, and a null binding list counts as having
        // none.
        boolean hasMatchBinding = false;
        if (_overlay.bindings != null) {
            for (IOverlayBinding binding : _overlay.bindings) {
                if (binding instanceof MatchOverlayBinding) {
                    hasMatchBinding = true;
                    break;
                }
            }
        }
        _hasMatchBinding = hasMatchBinding;

        // Transparent background, FIT_XY and zero padding make the bitmap fill the overlay bounds
        // exactly, without the default button frame.
        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ImageView.ScaleType.FIT_XY);
        setPadding(0, 0, 0, 0);

        initializeGestureDetector();

        // Any orientation other than LANDSCAPE uses the portrait assets.
        if (_orientation == Orientation.LANDSCAPE) {
            _upStateAsset = overlay.landscapeNormalAsset;
            _downStateAsset = overlay.landscapeDownAsset;
        } else {
            _upStateAsset = overlay.portraitNormalAsset;
            _downStateAsset = overlay.portraitDownAsset;
        }

        // A renderer exists only for an asset that is present, which allBitmapsAreLoaded and
        // loadAssets rely on.
        if (_upStateAsset != null) {
            _upStateRenderer = _rendererFactory.rendererForAsset(article, _upStateAsset);
        }
        if (_downStateAsset != null) {
            _downStateRenderer = _rendererFactory.rendererForAsset(article, _downStateAsset);
        }
        // Applies a pressed state saved earlier for this overlay; only a Boolean value is
        // honoured.
        restoreFromDataStore(overlayDataStore);

        // Images are requested when the view comes near or into view and freed before the far and
        // exit-far transitions are forwarded.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService) {
            @Override
            public void onNear(LoadSubPriority loadSubPriority) {
                super.onNear(loadSubPriority);
                loadAssets();
            }

            @Override
            public void onInView() {
                super.onInView();
                loadAssets();
                _tracker.trackView();
            }

            @Override
            public void onFar(LoadSubPriority loadSubPriority) {
                unloadAssets();
                super.onFar(loadSubPriority);
            }

            @Override
            public void onExitFar() {
                unloadAssets();
                // Saved after unloading so the next view built for this overlay can restore the
                // pressed state.
                storeIntoDataStore(overlayDataStore);
                super.onExitFar();
            }
        };
        restoreFromDataStore(overlayDataStore);
    }

    /**
     * Each gesture starts at onDown, which shows the pressed image and clears _gestureHandled.
     * onUp then dispatches CLICK unless a scroll, double tap, scale or long press marked the
     * gesture handled in between.
     */
    private void initializeGestureDetector() {
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
                // Remember the state before this touch so a cancelled gesture can restore it.
                _isPressedBeforeOnDown = ButtonOverlayView.this.isPressed();
                _gestureHandled = false;
                setPressed(true);
                // Tracking starts only for a fresh press, and onUp applies the same test so each
                // start gets a matching stop.
                if (!_isPressedBeforeOnDown) {
                    _tracker.trackStart();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
                _gestureHandled = true;
            }

            @Override
            public boolean onUp(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");
                // With a match binding the pressed look is left as it is; the binding sets it
                // through handleMatch.
                if (!_hasMatchBinding) {
                    setPressed(false);
                }

                // Example: tap and lift with no scroll, so the flag is still false and one CLICK
                // is sent; a further onUp in the same gesture finds it true and sends nothing.
                if (!_gestureHandled) {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    _gestureHandled = true;
                }
                if (!_isPressedBeforeOnDown) {
                    _tracker.trackStop();
                }
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
                if (!_hasMatchBinding) {
                    setPressed(false);
                }
                return true;
            }

            @Override
            public void onCancel() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D velocity) {
                // A scroll means this touch is not a tap: restore the pre-touch pressed state and
                // block the click, returning no scroll descriptor of its own.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return null;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
                // A double tap also cancels the click and restores the pre-touch pressed look.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return true;
            }
        };
    }

    /**
     * Both getters return the same listener object, so double-tap callbacks share the gesture's
     * press state and handled flag.
     */
    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        // A pinch cancels the tap the way a scroll does; returning false tells the detector not to
        // continue this scale gesture.
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        //ignore
    }

    /**
     * If every present asset already has a bitmap, the view is marked ready at once. Otherwise
     * each renderer gets the delegate's current load priority and a render starts only when none
     * is pending, so repeated near and in-view calls update priority without duplicate work.
     */
    private void loadAssets() {
        if (allBitmapsAreLoaded()) {
            _lifecycleDelegate.setReadyToDisplay(true);
        } else {
            if (_upStateRenderer != null) {
                _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_upStateFuture == null) {
                    _upStateFuture = startRendering(_upStateRenderer);
                }
            }
            if (_downStateRenderer != null) {
                _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_downStateFuture == null) {
                    _downStateFuture = startRendering(_downStateRenderer);
                }
            }
        }
    }

    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
        return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(RefCountedBitmap bitmap) {
                // A result may land after the view moved away; below NEAR the bitmap is released
                // at once instead of kept.
                if (_lifecycleDelegate.getLifecycleState().ordinal()
                        < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
                    // we're too far now.
                    bitmap.release();
                } else {
                    // The bitmap goes to the slot whose renderer produced it.
                    if (renderer == _downStateRenderer) {
                        _downStateBitmap = bitmap;
                    } else if (renderer == _upStateRenderer) {
                        _upStateBitmap = bitmap;
                    }
                    // The drawable is built only after the last needed bitmap arrives. It is
                    // posted to the view's thread when a handler exists, or deferred to
                    // onAttachedToWindow otherwise.
                    if (allBitmapsAreLoaded()) {
                        if (getHandler() != null) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    updateDrawable();
                                }
                            });

                        } else {

                            _updateDrawableOnAttach.set(true);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Cancellations come from unloadAssets and are expected, so only other failures
                // are logged.
                if (!(throwable instanceof CancellationException)) {
                    DpsLog.d(DpsLogCategory.HYPERLINKS, throwable, "Failed to load button state!");
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // compareAndSet clears the flag atomically, so the deferred update runs at most once per
        // time it is set.
        if (_updateDrawableOnAttach.compareAndSet(true, false)) {
            updateDrawable();
        }
    }

    /**
     * A missing asset counts as loaded; for example, a button with only a normal asset is complete
     * as soon as its up bitmap arrives.
     */
    private boolean allBitmapsAreLoaded() {
        return (_downStateAsset == null || _downStateBitmap != null) &&
                (_upStateAsset == null || _upStateBitmap != null);
    }

    /**
     * StateListDrawable uses the first matching entry, so the pressed image must be added before
     * the catch-all empty state set; in the reverse order the up image would show even when
     * pressed.
     */
    private void updateDrawable() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        if (_downStateBitmap != null) {
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getContext()
                    .getResources(), _downStateBitmap.getBitmap()));
        }
        if (_upStateBitmap != null) {
            stateListDrawable.addState(new int[]{}, new BitmapDrawable(getContext().getResources(),
                    _upStateBitmap.getBitmap()));
        }
        setImageDrawable(stateListDrawable);
        // The view is reported ready only once the drawable is in place.
        _lifecycleDelegate.setReadyToDisplay(true);
    }

    /**
     * Returning false without calling super also keeps ImageButton's own press and click handling
     * from running.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // We do not pass on touch events, we get it via OnGestureListener
        return false;
    }

    /**
     * Clears the image first so the view does not draw a bitmap being released. Then, for each
     * state, it cancels the pending future and the renderer and releases the bitmap, nulling the
     * fields so the next loadAssets starts fresh renders.
     */
    private void unloadAssets() {
        setImageDrawable(null);
        if (_downStateFuture != null) {
            _downStateFuture.cancel(true);
            _downStateFuture = null;
        }
        if (_downStateRenderer != null) {
            _downStateRenderer.cancel();
        }
        if (_downStateBitmap != null) {
            _downStateBitmap.release();
            _downStateBitmap = null;
        }
        if (_upStateFuture != null) {
            _upStateFuture.cancel(true);
            _upStateFuture = null;
        }
        if (_upStateRenderer != null) {
            _upStateRenderer.cancel();
        }
        if (_upStateBitmap != null) {
            _upStateBitmap.release();
            _upStateBitmap = null;
        }
        _lifecycleDelegate.setReadyToDisplay(false);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    /**
     * Reports that no layer type change is applied.
     */
    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    @Override
    public ButtonOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public void resetToInitialState() {
        // The initial state is just unpressed; loaded images are kept.
        setPressed(false);
    }

    @Override
    public void postInitialize() {
    }

    private void storeIntoDataStore(IOverlayDataStore dataStore) {
        dataStore.storeDataForOverlay(getData(), isPressed());
    }

    /**
     * Absent or non-Boolean data leaves the current pressed state unchanged.
     */
    private void restoreFromDataStore(IOverlayDataStore dataStore) {
        Object restoredData = dataStore.retrieveDataForOverlay(getData());
        if (restoredData instanceof Boolean) {
            setPressed((Boolean) restoredData);
        }
    }

    @Override
    public void handleMatch(MatchOverlayBinding binding, boolean isMatch) {
        // Only bindings targeting the "selected" attribute affect this button, mapped to its
        // pressed state; other attributes are ignored.
        if (binding.attributeToSet.equals("selected")) {
            postSetPressed(isMatch);
        }
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    /**
     * Sends the event with this view as source to the event signal's listeners; inside this class
     * it is called only from onUp.
     */
    private void dispatchEvent(OnEventOverlayBinding.Type type) {
        Event event = new Event();
        event.type = type;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Reapplies the pressed state held before the focus change, so a selected or restored
        // button keeps its look when the window gains or loses focus.
        boolean wasPressed = _pressed;
        super.onWindowFocusChanged(hasWindowFocus);
        setPressed(wasPressed);
    }

    @Override
    public void setPressed(boolean isPressed) {
        // Every press change passes through here, keeping _pressed in step with the view's state.
        super.setPressed(isPressed);
        _pressed = isPressed;
    }

    private void postSetPressed(final boolean pressed) {
        // View state must change on the main thread; from other threads the change is posted to
        // the view's queue.
        if (_threadUtils.isMainThread()) {
            setPressed(pressed);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    setPressed(pressed);
                }
            });
        }
    }
}
