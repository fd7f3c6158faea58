/*
 * Overlay of play/pause, fullscreen and seek controls for a CustomVideoView. Button clicks are not
 * applied to the video here: they are published on signals for other code to act on, and the play
 * button sends the state the user wants next. The seek bar seeks the video directly. After
 * setCustomVideoView, the controls listen to the video's ready, progress and play-state events to
 * keep the seek bar and play icon current. Button clicks and user seeks restart a timer that hides
 * the controls after four seconds.
 */
package ch.lorleto.cr7_01.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.content.delegates.IPlayable;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.SignalFactory;

import javax.inject.Inject;

public class CustomVideoControls extends FrameLayout
        implements SeekBar.OnSeekBarChangeListener, CustomVideoView.OnReadyListener,
        CustomVideoView.OnProgressListener, CustomVideoView.OnPlayStateChangeListener {

    public enum FullscreenState {
        YES, NO
    }

    /**
     * Each restart cancels the pending hide first, so the controls vanish 4000 ms after the last
     * interaction, not the first.
     */
    private static final int HIDE_CONTROLS_DELAY = 4000; // time after which the controls should be hidden in milliseconds

    /**
     * Filled by the application graph's inject call in each constructor.
     */
    @Inject SignalFactory _signalFactory;

    private CustomVideoView _videoView;

    private ImageButton _togglePlayButton;
    private ImageButton _fullscreenButton;
    private SeekBar _seekBar;

    private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
    private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;

    /**
     * Needed because the bar's max is only set from the duration in onReady. Restoring 30000
     * before then would be clamped to the default max of 100, so the value is reapplied once the
     * video is ready.
     */
    private int _seekToWhenReady = 0; // seek bar progress to restore when ready
    private boolean _wasPlaying; // whether we were playing before moving the seek bar

    public CustomVideoControls(Context context) {
        super(context);
        MainApplication app = MainApplication.getApplication();
        app.getApplicationGraph().inject(this);

        // Injection must come first, since _signalFactory is null until the graph fills it.
        _togglePlayClickedSignal = _signalFactory.createSignal();
        _fullscreenClickedSignal = _signalFactory.createSignal();

        initView();
    }

    public CustomVideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication app = (MainApplication) context.getApplicationContext();
        app.getApplicationGraph().inject(this);

        _togglePlayClickedSignal = _signalFactory.createSignal();
        _fullscreenClickedSignal = _signalFactory.createSignal();

        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.video_controls, this);

        _togglePlayButton = (ImageButton) findViewById(R.id.buttonTogglePlay);
        _togglePlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dispatches the opposite of the current state: PAUSED while playing, PLAYING
                // otherwise. It does nothing before a video view is set.
                if (_videoView != null) {
                    if (_videoView.isPlaying()) {
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
                    } else {
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
                    }
                    setHideTimerEnabled(true);
                }
            }
        });

        _fullscreenButton = (ImageButton) findViewById(R.id.buttonFullscreen);
        _fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _fullscreenClickedSignal.dispatch(null);
                setHideTimerEnabled(true);
            }
        });

        _seekBar = (SeekBar) findViewById(R.id.seekBar);
        _seekBar.setOnSeekBarChangeListener(this);
    }

    private Runnable _hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // INVISIBLE rather than GONE keeps the controls' layout space.
            setVisibility(INVISIBLE);
        }
    };

    public void setCustomVideoView(CustomVideoView videoView) {
        // Removes all three listeners from the previous video before registering on the new one,
        // so only one video drives the controls; videoView must be non-null.
        if (_videoView != null) {
            _videoView.removeOnReadyListener(this);
            _videoView.removeOnProgressListener(this);
            _videoView.removeOnPlayStateChangeListener(this);
        }
        _videoView = videoView;
        _videoView.addOnReadyListener(this);
        _videoView.addOnProgressListener(this);
        _videoView.addOnPlayStateChangeListener(this);
    }

    public int getSeekBarProgress() {
        return _seekBar.getProgress();
    }

    public void setSeekBarProgress(int progress) {
        _seekToWhenReady = progress;
        _seekBar.setProgress(progress);
    }

    // Call setHideTimerEnabled(true) to restart the hiding timer.
    public void setHideTimerEnabled(boolean enabled) {
        // Acts only while visible: enabling restarts the timer and disabling cancels a pending
        // hide; when the controls are hidden, calls do nothing.
        if (getVisibility() == View.VISIBLE) {
            if (enabled) {
                removeCallbacks(_hideControlsRunnable);
                postDelayed(_hideControlsRunnable, HIDE_CONTROLS_DELAY);
            } else {
                removeCallbacks(_hideControlsRunnable);
            }
        }
    }

    void setFullscreenState(FullscreenState state) {
        // Null is rejected; YES shows the collapse icon and NO the expand icon.
        if (state == null) {
            throw new IllegalArgumentException("State must be non-null!");
        }

        if (state == FullscreenState.YES) {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_collapse));
        } else {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_expand));
        }
    }

    Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {
        return _togglePlayClickedSignal;
    }

    Signal<Void> getFullscreenClickedSignal() {
        return _fullscreenClickedSignal;
    }

    // Events from CustomVideoView

    @Override
    public void onReady() {
        if (_videoView != null) {
            // Seek bar units are milliseconds: max becomes the video duration, for example 90000
            // for a 90 s clip, and the saved progress now fits within it.
            _seekBar.setMax(_videoView.getDuration());
            _seekBar.setProgress(_seekToWhenReady);
        }
    }

    @Override
    public void onProgress(int msec) {
        _seekBar.setProgress(msec);
    }

    @Override
    public void onPlayStateChange(Playing playing) {
        Resources resources = getResources();

        // The icon shows the action a click will take: pause while playing, play otherwise.
        if (playing == Playing.YES) {
            _togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.ic_video_pause));
        } else {
            _togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.ic_video_play));
        }
    }

    // Events from SeekBar

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser filters out updates made by onProgress and onReady, so only drags seek the
        // video.
        if (_videoView != null && fromUser) {
            _videoView.seekTo(_seekBar.getProgress(), true);
            setHideTimerEnabled(true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The video is paused for the drag, and _wasPlaying records whether to resume when
        // tracking stops.
        if (_videoView != null) {
            if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                _wasPlaying = true;
            }
            _videoView.pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (_videoView != null) {
            // Resumes only if playback was running when the drag began, then resets the flag so
            // the next drag starts from false.
            if (_wasPlaying) {
                _videoView.play();
            }
            _wasPlaying = false;
        }
    }
}
