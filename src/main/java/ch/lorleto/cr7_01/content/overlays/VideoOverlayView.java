/*
 * Shows one video overlay on a page and keeps its play state, seek position and analytics in step
 * with a shared view model. Play, pause and reset requests go through the play delegate, whose
 * listener runs startPlayback, pausePlayback or resetPlayback. Those methods drive the video view
 * and write seek time and play state back to the view model. Control clicks, taps, the lifecycle
 * callbacks and view model signals all enter through the delegate or openFullscreen.
 * _needsAnalyticsStartEvent is the state the analytics listeners share: it decides whether a start
 * is tracked as a new start or a resume.
 */
package ch.lorleto.cr7_01.content.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.analytics.overlays.ITrackableOverlay;
import ch.lorleto.cr7_01.analytics.overlays.VideoOverlayTracker;
import ch.lorleto.cr7_01.content.IPlayableContent;
import ch.lorleto.cr7_01.content.LoadSubPriority;
import ch.lorleto.cr7_01.content.MediaPlaybackManager;
import ch.lorleto.cr7_01.content.delegates.ContentPlayDelegate;
import ch.lorleto.cr7_01.content.delegates.IContentLifecycle;
import ch.lorleto.cr7_01.content.delegates.IPlayable;
import ch.lorleto.cr7_01.content.overlays.binding.OverlayBindingActionService;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.Overlay;
import ch.lorleto.cr7_01.foliomodel.VideoOverlay;
import ch.lorleto.cr7_01.folioview.gesture.HasOnDoubleTapListener;
import ch.lorleto.cr7_01.folioview.gesture.HasOnGestureListener;
import ch.lorleto.cr7_01.folioview.gesture.OnGestureListener;
import ch.lorleto.cr7_01.folioview.model.ContentViewModel.DispatchChange;
import ch.lorleto.cr7_01.folioview.model.FolioViewModel;
import ch.lorleto.cr7_01.folioview.model.VideoOverlayViewModel;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Orientation;
import ch.lorleto.cr7_01.signal.Signal;

import javax.inject.Inject;

/**
 * A video overlay on the page: a {@link CustomVideoView} with {@link CustomVideoControls}. It plays
 * in the page when the overlay says playInContext, otherwise play opens {@link FullscreenVideoActivity};
 * the fullscreen button always does. Its play state goes through a {@link ContentPlayDelegate}, so the
 * {@link MediaPlaybackManager} pauses it when another video takes focus or the activity pauses (and
 * releases the player), and unloading the page resets it. Seek time and play state live in the
 * {@link VideoOverlayViewModel}, which the fullscreen activity reads and hands back.
 */
public class VideoOverlayView extends FrameLayout implements IOverlayView, IPlayableContent, ITrackableOverlay,
        HasOnGestureListener, HasOnDoubleTapListener {

    /**
     * Filled by the inject call at the top of the constructor, so both fields are set before any
     * handler can use them.
     */
    @Inject FolioViewModel _folioViewModel;
    @Inject MediaPlaybackManager _mediaManager;

    private final Article _article;
    private final VideoOverlay _overlay;
    private final VideoOverlayViewModel _viewModel;
    private final VideoOverlayTracker _tracker;
    private final CustomVideoView _videoView;
    private final CustomVideoControls _controls;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final ContentPlayDelegate _playDelegate;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;
    /** True until the next play start is tracked as an overlay and video start (again after a stop). */
    private boolean _needsAnalyticsStartEvent = true;

    public VideoOverlayView(Context context, Article article, VideoOverlayViewModel viewModel, Orientation orientation,
            OverlayBindingActionService bindingService) {
        super(context);
        // Runs before anything else, because startPlayback and openFullscreen read the injected
        // fields.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _viewModel = viewModel;
        _overlay = viewModel.model;
        _tracker = viewModel.getTracker();
        setBackgroundColor(Color.BLACK);

        _videoView = new CustomVideoView(context);
        _videoView.setDataUri(_overlay.uri);
        addView(_videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _controls = new CustomVideoControls(context);
        addView(_controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The controls are tied to this video view before seekTo below, because seekTo also moves
        // the controls' seek bar.
        _controls.setCustomVideoView(_videoView);
        _controls.setFullscreenState(CustomVideoControls.FullscreenState.NO);
        _controls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
        _controls.getFullscreenClickedSignal().add(_fullscreenClickedHandler);

        // Start where the view model says (e.g. after the page was rebuilt)
        seekTo(_viewModel.getSeekTime());

        _videoView.addOnPlayStateChangeListener(_playStateListener);
        _videoView.addOnFinishedListener(_finishedListener);
        _videoView.addOnErrorListener(_errorListener);

        // release() is the delegate's hook for freeing the player; here it unprepares the video
        // view without touching the view model.
        _playDelegate = new ContentPlayDelegate() {
            @Override
            public void release() {
                _videoView.unprepare();
            }
        };
        _playDelegate.setOnPlayStateChangedListener(new IPlayable.OnPlayStateChangedListener() {
            @Override
            public void onPlayStateChange(IPlayable.PlayState newState) {
                if (newState == IPlayable.PlayState.PLAYING) {
                    startPlayback();
                } else if (newState == IPlayable.PlayState.PAUSED) {
                    pausePlayback();
                } else {
                    resetPlayback();
                }
            }
        });

        // The playback delegate is created above because both lifecycle overrides call it.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService) {
            // Leaving the screen pauses the video.
            @Override
            public void onNear(LoadSubPriority subPriority) {
                // The base class handles its own near and far work first; pausing comes after it.
                super.onNear(subPriority);
                _playDelegate.pause();
            }

            @Override
            public void onFar(LoadSubPriority subPriority) {
                super.onFar(subPriority);
                _playDelegate.pause();
            }
        };
        // Marked ready at once, in the constructor, with no wait for the video to load.
        _lifecycleDelegate.setReadyToDisplay(true);

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Every down is accepted, so this overlay keeps the rest of the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Not playInContext opens fullscreen. In context with allowPause, the controls are
                // shown or hidden. In context without allowPause, nothing happens, but the tap is
                // still consumed by returning true.
                if (!_overlay.playInContext) {
                    openFullscreen();
                } else if (_overlay.allowPause) {
                    toggleControlVisibility();
                }
                return true;
            }
        };
    }

    private void startPlayback() {
        // Focus is claimed before playing, so the media manager can pause whatever content had it.
        _mediaManager.setFocusContent(this);
        // This view's own video view is passed as sender, so _isPlayingChangedHandler ignores the
        // change if it is dispatched.
        _viewModel.setPlaying(true, _videoView, DispatchChange.NO);
        _videoView.play();
    }

    private void pausePlayback() {
        // A pause is tracked only while actually playing, so repeated pauses (onNear, onFar,
        // errors) create no extra pause events.
        if (_videoView.isPlaying()) {
            _tracker.trackVideoPause(_videoView.getProgress());
        }
        _videoView.pause();
        // The position is saved, so a rebuilt page or the fullscreen activity resumes where
        // playback stopped.
        _viewModel.setSeekTime(_videoView.getProgress(), _videoView, DispatchChange.NO);
        _viewModel.setPlaying(false, _videoView, DispatchChange.NO);
    }

    /**
     * Back to the start with the player released; a started video is tracked as stopped.
     */
    private void resetPlayback() {
        // A stop is tracked only if a start was tracked since the last stop. The flag is set back
        // to true, so the next play counts as a new start.
        if (!_needsAnalyticsStartEvent) {
            _needsAnalyticsStartEvent = true;
            _tracker.trackVideoStop(_videoView.getProgress());
        }
        // The player is released first. seekTo(0) then puts the video view and the seek bar back
        // to the beginning.
        _videoView.unprepare();
        seekTo(0);
        _viewModel.reset();
    }

    private void seekTo(int msec) {
        // The false flag is passed on to CustomVideoView.seekTo as it stands. The controls are
        // updated by hand on the next line to show the same position.
        _videoView.seekTo(msec, false);
        _controls.setSeekBarProgress(msec);
    }

    /**
     * Hands position and play state to the view model and opens the fullscreen activity, pausing here.
     */
    private void openFullscreen() {
        // Read before pausing, because the pause makes isPlaying false. Example: video playing,
        // tap, wasPlaying is true, so fullscreen can go on playing.
        final boolean wasPlaying = _videoView.isPlaying();
        _playDelegate.pause();
        _viewModel.setSeekTime(_videoView.getProgress(), _videoView, DispatchChange.NO);
        // Written after the pause, so the view model holds the state from before the pause, not
        // the paused state.
        _viewModel.setPlaying(wasPlaying, _videoView, DispatchChange.NO);
        // The view model is handed over before the activity starts, so the activity can read it.
        _folioViewModel.setFullscreenVideoOverlay(_viewModel);
        getContext().startActivity(new Intent(getContext(), FullscreenVideoActivity.class));
    }

    private void toggleControlVisibility() {
        if (_controls.getVisibility() == View.VISIBLE) {
            // The hide timer is turned off before hiding and on only after showing, so it can only
            // act on visible controls.
            _controls.setHideTimerEnabled(false);
            _controls.setVisibility(View.INVISIBLE);
        } else {
            _controls.setVisibility(View.VISIBLE);
            _controls.setHideTimerEnabled(true);
        }
    }

    private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
        @Override
        public void onDispatch(IPlayable.PlayState data) {
            // data is the state the play button asks for. Anything other than PAUSED means play,
            // either in place or, when the overlay is not playInContext, in fullscreen.
            if (data == IPlayable.PlayState.PAUSED) {
                _playDelegate.pause();
            } else if (_overlay.playInContext) {
                _playDelegate.play();
            } else {
                openFullscreen();
            }
        }
    };

    private final Signal.Handler<Void> _fullscreenClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            openFullscreen();
        }
    };

    /** Tracks the start (once per play session) or the resume whenever playback really begins. */
    private final CustomVideoView.OnPlayStateChangeListener _playStateListener = new CustomVideoView.OnPlayStateChangeListener() {
        @Override
        public void onPlayStateChange(Playing playing) {
            if (playing == Playing.YES) {
                // The first PLAYING after a start or reset sends trackStart and trackVideoStart
                // with duration and position. Later PLAYING events, after a pause, send
                // trackVideoResume instead.
                if (_needsAnalyticsStartEvent) {
                    _needsAnalyticsStartEvent = false;
                    _tracker.trackStart();
                    _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
                } else {
                    _tracker.trackVideoResume(_videoView.getProgress());
                }
            }
        }
    };

    private final CustomVideoView.OnFinishedListener _finishedListener = new CustomVideoView.OnFinishedListener() {
        @Override
        public void onFinishedPlaying() {
            // Set back before the stop is tracked, so the next play counts as a new start.
            // resetPlayback then tracks no second stop.
            _needsAnalyticsStartEvent = true;
            _tracker.trackVideoStop(_videoView.getProgress());
            _playDelegate.pause();
            // The finished position is recorded first. The view model is then reset and the view
            // set to 0, so the next play starts from the beginning.
            _viewModel.setFinishedSeekTime(_videoView.getProgress());
            _viewModel.reset();
            seekTo(0);
        }
    };

    private final CustomVideoView.OnErrorListener _errorListener = new CustomVideoView.OnErrorListener() {
        @Override
        public void onError(MediaPlayer mp, int what, int extra) {
            // what and extra are the MediaPlayer error codes as received. They are only logged.
            DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering video %s (what=%d, extra=%d).", _overlay.id,
                    what, extra);
            // Pausing keeps the delegate, the view model and the controls in step after the
            // failure.
            _playDelegate.pause();
        }
    };

    /** The fullscreen activity hands back the play state when it finishes (with its own video view as sender). */
    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        @Override
        public void onDispatch(Object sender) {
            // Changes this view made itself carry _videoView as sender, so they are skipped to
            // avoid reacting to its own updates.
            if (sender == _videoView) {
                return;
            }
            // Playback resumes on the page only if the view model says playing and the overlay may
            // play in context. Otherwise the overlay stays paused.
            if (_viewModel.isPlaying() && _overlay.playInContext) {
                _playDelegate.play();
            } else {
                _playDelegate.pause();
            }
        }
    };

    private final Signal.Handler<CustomVideoView> _seekTimeChangedHandler = new Signal.Handler<CustomVideoView>() {
        @Override
        public void onDispatch(CustomVideoView sender) {
            // Only positions set by another sender are applied here. Applying this view's own
            // saves would move its seek bar back to an old position.
            if (sender != _videoView) {
                seekTo(_viewModel.getSeekTime());
            }
        }
    };

    /**
     * Listens to the view model only while on the page: a view that was unloaded must not react.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        _viewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
        _viewModel.getSeekTimeChangedSignal().add(_seekTimeChangedHandler);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before super, so no view model signal reaches the view while it detaches.
        _viewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
        _viewModel.getSeekTimeChangedSignal().remove(_seekTimeChangedHandler);
        super.onDetachedFromWindow();
    }

    // IOverlayView

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public void postInitialize() {
    }

    @Override
    public void resetToInitialState() {
        // The delegate reports the reset through the play state listener, which falls through to
        // resetPlayback.
        _playDelegate.reset();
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
    public boolean setLayerType(int layerType) {
        // Always reports false; the layer type is left as it is.
        return false;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    @Override
    public VideoOverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        // The same listener serves both roles, because onSingleTapConfirmed, which this view
        // relies on, belongs to the double-tap callbacks.
        return _gestureListener;
    }
}
