/*
 * Stacks up to three content views in one ViewGroup, from bottom to top: an optional background, a
 * required foreground and an optional viewport view, each laid out to fill the whole group. The
 * foreground starts invisible and fades in over the background once its lifecycle delegate reports
 * it ready to display. On a not-ready report the background is shown again and the fade is
 * cancelled. Lifecycle events, scaling and viewport updates received by the group are forwarded to
 * the children. Fades run on the UI thread, and a fade requested while the view has no handler
 * waits until it is attached to a window.
 */
package ch.lorleto.cr7_01.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.content.delegates.ContentLifecycleDelegate;
import ch.lorleto.cr7_01.content.delegates.IContentLifecycle;
import ch.lorleto.cr7_01.utils.UiUtils;
import ch.lorleto.cr7_01.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class CrossfadeView extends ViewGroup implements IContent, IScalableContent, OnImmediateScreenChangeListener
{
    private static final int CROSSFADE_DURATION = 200; // milliseconds

    @Inject ThreadUtils _threadUtils;

    private IContentLifecycle.OnReadyToDisplayListener _foregroundViewStateChangedListener = null;
    private IContentLifecycle.OnReadyToDisplayListener _viewportViewStateChangedListener = null;
    private IContentLifecycle.OnReadyToDisplayListener _backgroundViewStateChangedListener = null;

    /**
     * Set when a fade is requested off the UI thread while the view has no handler, and consumed
     * by onAttachedToWindow. It also serves as the lock that keeps that check and the attach check
     * in step.
     */
    private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);
    /**
     * True from a fade request until a cancel. crossfadeToForegroundView only animates while it is
     * set, so a cancel that runs first turns a posted fade into a no-op.
     */
    private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);

    protected final IContent _backgroundView;
    protected final IContent _foregroundView;
    protected final IContent _viewportView;
    protected final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Last current scaling factor applied; starting at the default means a first call with 1.0 and
     * no forceUpdate changes nothing.
     */
    private float _viewportViewScale = IScalableContent.DEFAULT_SCALING_FACTOR;

    /**
     * Throws on a null foreground, or on a viewport view that does not implement IScalableContent.
     * The background may be null and is then simply not added.
     */
    public CrossfadeView(Context context, LoadPriority.ContentType contentType, IContent backgroundView, IContent foregroundView, IContent viewportView)
    {
        super(context);

        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        if (foregroundView == null) {
            throw new IllegalArgumentException("Foreground view was null");
        }

        if (viewportView != null && !(viewportView instanceof IScalableContent)) {
            throw new IllegalArgumentException("Viewport view must implement IScalableContent");
        }

        _backgroundView = backgroundView;
        _foregroundView = foregroundView;
        _viewportView = viewportView;

        _foregroundView.getView().setVisibility(View.INVISIBLE);

        _foregroundViewStateChangedListener = new IContentLifecycle.OnReadyToDisplayListener() {
            @Override
            public void onReadyToDisplay(IContent content, boolean isReady)
            {
                if (isReady) {
                    _lifecycleDelegate.setReadyToDisplay(true);
                    postCrossfadeToForegroundView();
                }
                else {
                    // The background is restored only if it is not already visible, for instance
                    // gone after a finished fade. Then the foreground is hidden and any pending or
                    // running fade is cancelled.
                    if (_backgroundView != null && _backgroundView.getView().getVisibility() != View.VISIBLE) {
                        UiUtils.postVisibility(_backgroundView.getView(), View.VISIBLE);
                    }

                    UiUtils.postVisibility(_foregroundView.getView(), View.INVISIBLE);
                    postCancelCrossfadeToForegroundView();
                }
            }
        };

        _foregroundView.getLifecycleDelegate().setOnReadyToDisplayListener(_foregroundViewStateChangedListener);

        if (_viewportView != null) {
            _viewportView.getView().setVisibility(View.INVISIBLE);

            _viewportViewStateChangedListener = new IContentLifecycle.OnReadyToDisplayListener() {
                @Override
                public void onReadyToDisplay(IContent content, boolean isReady)
                {
                    if (isReady) {
                        UiUtils.postVisibility(_viewportView.getView(), View.VISIBLE);
                    }
                    else {
                        UiUtils.postVisibility(_viewportView.getView(), View.INVISIBLE);
                    }
                }
            };

            _viewportView.getLifecycleDelegate().setOnReadyToDisplayListener(_viewportViewStateChangedListener);
        }

        if (_backgroundView != null) {
            // Added first so it is drawn beneath the foreground and viewport views, which are
            // added after it.
            addView(_backgroundView.getView(), LayoutParams.MATCH_PARENT);

            _backgroundViewStateChangedListener = new IContentLifecycle.OnReadyToDisplayListener() {
                @Override
                public void onReadyToDisplay(IContent content, boolean isReady)
                {
                    // Only readiness is reported upward; a not-ready background changes nothing,
                    // since the foreground listener handles the fallback.
                    if (isReady) {
                        _lifecycleDelegate.setReadyToDisplay(true);
                    }
                }
            };

            _backgroundView.getLifecycleDelegate().setOnReadyToDisplayListener(_backgroundViewStateChangedListener);
        }

        addView(_foregroundView.getView(), LayoutParams.MATCH_PARENT);

        if (_viewportView != null) {
            addView(_viewportView.getView(), LayoutParams.MATCH_PARENT);
        }

        // Assigned after the child listeners are registered; those listeners read this field only
        // when they are called.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType) {
            @Override
            public void onFar(LoadSubPriority priority)
            {
                // Every forwarded event reaches the children in background, foreground, viewport
                // order before the group's own delegate handles it.
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onFar(priority);
                }

                _foregroundView.getLifecycleDelegate().onFar(priority);

                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onFar(priority);
                }

                super.onFar(priority);
            }

            @Override
            public void onNear(LoadSubPriority priority)
            {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onNear(priority);
                }

                _foregroundView.getLifecycleDelegate().onNear(priority);

                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onNear(priority);
                }

                super.onNear(priority);
            }

            @Override
            public void onInView()
            {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onInView();
                }

                _foregroundView.getLifecycleDelegate().onInView();

                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onInView();
                }

                super.onInView();
            }

            @Override
            public void onExitFar()
            {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onExitFar();
                }

                _foregroundView.getLifecycleDelegate().onExitFar();

                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onExitFar();
                }

                // Leaving far range clears the group's ready flag, so it is set again only by a
                // later ready report from the foreground or background.
                setReadyToDisplay(false);

                super.onExitFar();
            }
        };
    }

    /**
     * Builds a crossfade with no viewport layer.
     */
    public CrossfadeView(Context context, LoadPriority.ContentType contentType, IContent backgroundView, IContent foregroundView)
    {
        this(context, contentType, backgroundView, foregroundView, null);
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    @Override
    public void onImmediateScreenEnter()
    {
        // Only the background is told that the tile came on screen, and only when it implements
        // the listener.
        if (_backgroundView instanceof OnImmediateScreenChangeListener) {
            ((OnImmediateScreenChangeListener) _backgroundView).onImmediateScreenEnter();
        }
    }

    @Override
    public void onImmediateScreenExit()
    {
        // TODO: nothing to do here yet
    }

    private void postCrossfadeToForegroundView() {
        // Set before dispatch because crossfadeToForegroundView does nothing unless this flag is
        // still set when it runs.
        _crossfadeToForegroundInitiated.set(true);

        if (_threadUtils.isMainThread()) {
            crossfadeToForegroundView();
        }
        else {
            synchronized (_needsCrossfadeOnAttach) {
                // No handler means the view is not attached to a window, so the fade is deferred
                // to onAttachedToWindow instead of being posted.
                if (getHandler() == null) {
                    _needsCrossfadeOnAttach.set(true);
                }
                else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            crossfadeToForegroundView();
                        }
                    });

                }
            }
        }
    }

    private void crossfadeToForegroundView()
    {
        if (!_threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }

        if (_crossfadeToForegroundInitiated.get()) {
            // Fades only the foreground from transparent to opaque over 200 ms, so the background
            // stays drawn underneath until the animation ends. setFillAfter keeps the final opaque
            // state after the animation.
            AlphaAnimation crossFade = new AlphaAnimation(0, 1);

            crossFade.setDuration(CROSSFADE_DURATION);
            crossFade.setFillAfter(true);

            crossFade.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Once the crossfade is complete the background view is made "gone" so that it
                    // no longer draws, while it still stays attached to its parent.
                    if (_backgroundView != null) {
                        // onLayout skips gone children, so the background is not laid out again
                        // until it is made visible.
                        _backgroundView.getView().setVisibility(View.GONE);
                    }
                }
            });

            crossFade.setStartTime(AnimationUtils.currentAnimationTimeMillis());

            _foregroundView.getView().setAnimation(crossFade);
            _foregroundView.getView().setVisibility(View.VISIBLE);
        }
    }

    private void postCancelCrossfadeToForegroundView()
    {
        if (_threadUtils.isMainThread()) {
            cancelCrossfadeToForegroundView();
        }
        else {
            synchronized (_needsCrossfadeOnAttach) {
                // When detached, cancelling just withdraws a fade deferred to attach.
                if (getHandler() == null) {
                    _needsCrossfadeOnAttach.set(false);
                }
                else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            cancelCrossfadeToForegroundView();
                        }
                    });
                }
            }
        }
    }

    private void cancelCrossfadeToForegroundView() {
        if (!_threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }

        // getAndSet both checks and clears the flag, so a fade posted earlier but not yet run also
        // does nothing. The animation is cleared only if a fade was started or pending.
        if (_crossfadeToForegroundInitiated.getAndSet(false)) {
            _foregroundView.getView().clearAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        synchronized (_needsCrossfadeOnAttach) {
            // Runs on the UI thread, so postCrossfadeToForegroundView starts the fade at once.
            if (_needsCrossfadeOnAttach.getAndSet(false)) {
                postCrossfadeToForegroundView();
            }
        }
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect thumbnailViewportRect, boolean forceUpdate)
    {
        synchronized (this) {
            // Only the current factor is compared and stored. Non-positive factors are ignored, and
            // forceUpdate reapplies an unchanged factor.
            if ((forceUpdate || currentScalingFactor != _viewportViewScale) && currentScalingFactor > 0) {
                _viewportViewScale = currentScalingFactor;

                // Background and foreground are cast to IScalableContent here without the check
                // the constructor applies to the viewport view, and they receive a null viewport
                // rect. Only the viewport view gets the rect, converted relative to this view.
                if (_backgroundView != null) {
                    ((IScalableContent) _backgroundView).setScalingFactor(anchorScalingFactor, currentScalingFactor, null, forceUpdate);
                }

                ((IScalableContent) _foregroundView).setScalingFactor(anchorScalingFactor, currentScalingFactor, null, forceUpdate);

                if (_viewportView != null) {
                    Rect viewportRect = UiUtils.getRelativeViewportRect(this, thumbnailViewportRect);
                    ((IScalableContent) _viewportView).setScalingFactor(anchorScalingFactor, currentScalingFactor, viewportRect, forceUpdate);
                }

                // Relayout so the children are placed again after their scale changes.
                requestLayout();
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect thumbnailViewportRect, boolean forceUpdate)
    {
        synchronized (this) {
            // Only the viewport view tracks the visible rect; without one this call does nothing.
            if (_viewportView != null) {
                Rect viewportRect = UiUtils.getRelativeViewportRect(this, thumbnailViewportRect);
                ((IScalableContent) _viewportView).setViewportWhenScaled(viewportRect, forceUpdate);
            }
        }
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final int width = getWidth();
        final int height = getHeight();

        // Every child that isn't gone fills the whole view.
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(0, 0, width, height);
            }
        }
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        // Declines layer type changes: returns false without touching this view or its children.
        return false;
    }
}
