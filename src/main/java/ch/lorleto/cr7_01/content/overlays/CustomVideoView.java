/*
 * Everything turns on _state and on whether _player exists. prepare() creates the player in
 * PREPARING, and onPrepared moves it to PREPARED. play() and pause() switch between PLAYING and
 * PAUSED, completion sets FINISHED, and onError drops the player and sets ERROR. unprepare() and
 * close() release the player and return to IDLE. While no prepared player exists, _position holds
 * the position and _playWhenReady holds a pending play(), and onPrepared consumes both. The
 * progress ticker keeps reposting itself only while the state is PLAYING.
 */
package ch.lorleto.cr7_01.content.overlays;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.Dimension;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A surface showing a {@link MediaPlayer}. The player is prepared asynchronously by {@link #prepare()}
 * (or by {@link #play()} when not prepared yet); the position survives {@link #unprepare()}, so a later
 * prepare resumes there. Listeners hear of readiness, progress (every 250 ms while playing), play state,
 * the end and errors, all on the main thread.
 */
public class CustomVideoView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Only IDLE and ERROR have no player object. isPrepared treats PREPARED, PLAYING, PAUSED and
     * FINISHED as holding a player that can answer position, duration and size.
     */
    public enum State {
        IDLE, PREPARING, PREPARED, PLAYING, PAUSED, FINISHED, ERROR
    }

    public interface OnReadyListener {
        void onReady();
    }

    public interface OnProgressListener {
        void onProgress(int msec);
    }

    public interface OnPlayStateChangeListener {
        enum Playing {
            YES, NO
        }

        void onPlayStateChange(Playing playing);
    }

    public interface OnFinishedListener {
        void onFinishedPlaying();
    }

    public interface OnErrorListener {
        void onError(MediaPlayer mp, int what, int extra);
    }

    /**
     * At 250 ms, progress listeners hear about four updates per second of playback.
     */
    private static final int PROGRESS_INTERVAL = 250; // ms between progress notifications

    /**
     * Copy-on-write lists let a listener add or remove listeners from inside a notification loop
     * without breaking the iteration.
     */
    private final List<OnReadyListener> _readyListeners = new CopyOnWriteArrayList<OnReadyListener>();
    private final List<OnProgressListener> _progressListeners = new CopyOnWriteArrayList<OnProgressListener>();
    private final List<OnPlayStateChangeListener> _playStateListeners = new CopyOnWriteArrayList<OnPlayStateChangeListener>();
    private final List<OnFinishedListener> _finishedListeners = new CopyOnWriteArrayList<OnFinishedListener>();
    private final List<OnErrorListener> _errorListeners = new CopyOnWriteArrayList<OnErrorListener>();

    /**
     * Bound to the main looper, so the progress ticker always runs on the main thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private Uri _uri;
    private MediaPlayer _player;
    private SurfaceHolder _surfaceHolder;
    private State _state = State.IDLE;
    /** Position (ms) while no prepared player holds it; applied when the player is ready. */
    private int _position;
    /**
     * Set only by play() before the player is ready. It is cleared by pause, unprepare and
     * onError, so a play() requested earlier cannot start playback after any of those.
     */
    private boolean _playWhenReady;

    /**
     * The ticker ends by itself once the state leaves PLAYING. The removeCallbacks calls elsewhere
     * also drop a post that is already queued.
     */
    private final Runnable _progressTicker = new Runnable() {
        @Override
        public void run() {
            if (_state == State.PLAYING) {
                notifyProgress();
                _handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public CustomVideoView(Context context) {
        super(context);
        // Registering for surface callbacks lets the player get its display whenever the surface
        // appears.
        getHolder().addCallback(this);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setDataUri(Uri uri) {
        _uri = uri;
    }

    public void addOnReadyListener(OnReadyListener listener) {
        _readyListeners.add(listener);
    }

    public void removeOnReadyListener(OnReadyListener listener) {
        _readyListeners.remove(listener);
    }

    public void addOnProgressListener(OnProgressListener listener) {
        _progressListeners.add(listener);
    }

    public void removeOnProgressListener(OnProgressListener listener) {
        _progressListeners.remove(listener);
    }

    public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateListeners.add(listener);
    }

    public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateListeners.remove(listener);
    }

    public void addOnFinishedListener(OnFinishedListener listener) {
        _finishedListeners.add(listener);
    }

    public void addOnErrorListener(OnErrorListener listener) {
        _errorListeners.add(listener);
    }

    public State getState() {
        return _state;
    }

    public boolean isPlaying() {
        return _state == State.PLAYING;
    }

    public boolean isPrepared() {
        return _state == State.PREPARED || _state == State.PLAYING || _state == State.PAUSED || _state == State.FINISHED;
    }

    /**
     * Starts preparing the player for the data uri; onReady follows. Does nothing while a player exists.
     */
    public void prepare() {
        if (_player != null || _uri == null) {
            return;
        }
        _player = new MediaPlayer();
        _player.setOnPreparedListener(this);
        _player.setOnCompletionListener(this);
        _player.setOnErrorListener(this);
        // When the surface does not exist yet, surfaceCreated attaches it to the player later.
        if (_surfaceHolder != null) {
            _player.setDisplay(_surfaceHolder);
        }
        _state = State.PREPARING;
        try {
            _player.setDataSource(getContext(), _uri);
            // prepareAsync returns at once, and either onPrepared or onError follows.
            _player.prepareAsync();
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.VIDEO, "Cannot open video %s: %s", _uri, e);
            // The failure goes through the same path as player errors, which releases the player,
            // sets ERROR and informs the error listeners.
            onError(_player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Releases the player, keeping the position for the next prepare.
     */
    public void unprepare() {
        if (_player == null) {
            return;
        }
        // A player still in PREPARING has no valid position, so the saved _position stays. For
        // example, seekTo(5000) before prepare is still 5000 after unprepare.
        if (isPrepared()) {
            _position = _player.getCurrentPosition();
        }
        // Read before the state becomes IDLE, so listeners hear NO only if playback was running.
        boolean wasPlaying = _state == State.PLAYING;
        _playWhenReady = false;
        _handler.removeCallbacks(_progressTicker);
        _player.release();
        _player = null;
        _state = State.IDLE;
        if (wasPlaying) {
            notifyPlayState(OnPlayStateChangeListener.Playing.NO);
        }
    }

    /**
     * Releases the player for good: a later prepare does nothing.
     */
    public void close() {
        unprepare();
        // Because _uri is now null, the guard in prepare returns, so a later play() only sets
        // _playWhenReady.
        _uri = null;
    }

    public Dimension getNativeVideoSize() {
        return isPrepared() ? new Dimension(_player.getVideoWidth(), _player.getVideoHeight()) : new Dimension(0, 0);
    }

    /** Duration in ms, 0 until prepared. */
    public int getDuration() {
        return isPrepared() ? _player.getDuration() : 0;
    }

    /** Current position in ms. */
    public int getProgress() {
        // Before preparation this returns the stored position. For example, after unprepare at
        // 12000 ms it reports 12000.
        return isPrepared() ? _player.getCurrentPosition() : _position;
    }

    /**
     * Seeks to msec now, or when the player is ready. With notifyProgress the progress listeners
     * hear of the new position at once.
     */
    public void seekTo(int msec, boolean notifyProgress) {
        // Always stored, so a seek made while the player is idle or preparing is applied by
        // onPrepared.
        _position = msec;
        if (isPrepared()) {
            _player.seekTo(msec);
        }
        if (notifyProgress) {
            for (OnProgressListener listener : _progressListeners) {
                listener.onProgress(msec);
            }
        }
    }

    /**
     * Plays from the current position; prepares first when needed and plays once ready.
     */
    public void play() {
        // For example, play() in IDLE or ERROR sets the flag and creates a player. onPrepared then
        // calls play() again, and this time it takes the start branch below.
        if (!isPrepared()) {
            _playWhenReady = true;
            prepare();
            return;
        }
        // A repeated play() while already playing does nothing, so no second ticker is posted.
        if (_state != State.PLAYING) {
            _player.start();
            _state = State.PLAYING;
            notifyPlayState(OnPlayStateChangeListener.Playing.YES);
            // Posted rather than run, so the first progress notification comes after this call
            // returns.
            _handler.post(_progressTicker);
        }
    }

    public void pause() {
        _playWhenReady = false;
        // Outside PLAYING, clearing _playWhenReady is the whole effect. In PREPARING it cancels
        // the start that was waiting.
        if (_state == State.PLAYING) {
            _player.pause();
            _state = State.PAUSED;
            _handler.removeCallbacks(_progressTicker);
            notifyPlayState(OnPlayStateChangeListener.Playing.NO);
        }
    }

    private void notifyProgress() {
        int progress = getProgress();
        for (OnProgressListener listener : _progressListeners) {
            listener.onProgress(progress);
        }
    }

    private void notifyPlayState(OnPlayStateChangeListener.Playing playing) {
        for (OnPlayStateChangeListener listener : _playStateListeners) {
            listener.onPlayStateChange(playing);
        }
    }

    // MediaPlayer callbacks (main thread)

    @Override
    public void onPrepared(MediaPlayer mp) {
        _state = State.PREPARED;
        // Position 0 is where the player starts anyway, so only a saved nonzero position needs a
        // seek.
        if (_position > 0) {
            _player.seekTo(_position);
        }
        // Ready listeners run while the state is PREPARED, before any auto-start, and can already
        // read duration and size.
        for (OnReadyListener listener : _readyListeners) {
            listener.onReady();
        }
        if (_playWhenReady) {
            // Cleared first. play() then sees a prepared player and starts it instead of preparing
            // again.
            _playWhenReady = false;
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // FINISHED counts as prepared, so the notifyProgress below reads the player's final
        // position.
        _state = State.FINISHED;
        _handler.removeCallbacks(_progressTicker);
        notifyProgress();
        notifyPlayState(OnPlayStateChangeListener.Playing.NO);
        for (OnFinishedListener listener : _finishedListeners) {
            listener.onFinishedPlaying();
        }
    }

    /**
     * The player is dropped; a later prepare or play starts a new one.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean wasPlaying = _state == State.PLAYING;
        _handler.removeCallbacks(_progressTicker);
        _playWhenReady = false;
        // The player is released before the state becomes ERROR, so nothing afterwards reads from
        // it. _player is null until a new prepare.
        if (_player != null) {
            _player.release();
            _player = null;
        }
        _state = State.ERROR;
        if (wasPlaying) {
            notifyPlayState(OnPlayStateChangeListener.Playing.NO);
        }
        for (OnErrorListener listener : _errorListeners) {
            listener.onError(mp, what, extra);
        }
        // Returning true reports the error as handled to MediaPlayer, so it does not also call
        // onCompletion.
        return true;
    }

    // Surface callbacks: the player draws on the surface while it exists

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        _surfaceHolder = holder;
        if (_player != null) {
            // A player created before the surface existed gets its display here.
            _player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        _surfaceHolder = null;
        if (_player != null) {
            // The display is detached when the surface goes away. The player itself keeps its
            // state and position.
            _player.setDisplay(null);
        }
    }
}
