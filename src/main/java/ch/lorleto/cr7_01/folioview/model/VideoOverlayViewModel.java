package ch.lorleto.cr7_01.folioview.model;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.analytics.overlays.VideoOverlayTracker;
import ch.lorleto.cr7_01.content.overlays.CustomVideoView;
import ch.lorleto.cr7_01.foliomodel.VideoOverlay;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.signal.SignalFactory;

import javax.inject.Inject;

/**
 * A {@link VideoOverlayViewModel} manages the seek time and play state of a video.
 * This class can be used to pause a video, and get status about the video.
 */
public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay> {
    @Inject TrackerService _trackerService;

    /**
     * The current seek position of the video
     */
    private int _seekTime = 0;

    /**
     * True if the video is playing, false if paused
     */
    private boolean _isPlaying = false;

    /**
     * Time, where the video finished playing. If the video has finished. This variable tracks the time, where the video is finished playing
     */
    private int _finishedPlayingSeekTime = -1;

    /**
     * Field initializers run after the ContentViewModel constructor has injected _signalFactory,
     * so the signals can be created here.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();

    private VideoOverlayTracker _tracker;

    public VideoOverlayViewModel(VideoOverlay overlay, Article article) {
        super(overlay, article);
        // After this call _trackerService is set, which the tracker below is built from.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _tracker = new VideoOverlayTracker(_trackerService, overlay, article);
    }

    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
        return _seekTimeChangedSignal;
    }

    /**
     * The lock is released before dispatching, so listeners can read the new value without
     * blocking writers. NO updates the value without telling listeners.
     */
    public void setSeekTime(int seekTime, CustomVideoView video, DispatchChange dispatch) {
        _writeLock.lock();
        try {
            _seekTime = seekTime;
        } finally {
            _writeLock.unlock();
        }
        if (dispatch == DispatchChange.YES) {
            _seekTimeChangedSignal.dispatch(video);
        }
    }

    public int getSeekTime() {
        _readLock.lock();
        try {
            return _seekTime;
        } finally {
            _readLock.unlock();
        }
    }

    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
        return _isPlayingChangedSignal;
    }

    /**
     * Same order as setSeekTime: store under the write lock, then dispatch outside it.
     */
    public void setPlaying(boolean isPlaying, Object dispatcher, DispatchChange dispatch) {
        _writeLock.lock();
        try {
            _isPlaying = isPlaying;
        } finally {
            _writeLock.unlock();
        }
        if (dispatch == DispatchChange.YES) {
            _isPlayingChangedSignal.dispatch(dispatcher);
        }
    }

    public boolean isPlaying() {
        _readLock.lock();
        try {
            return _isPlaying;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Starts at -1 until a finished position is recorded. reset leaves this value unchanged.
     */
    public void setFinishedSeekTime(int seekTime) {
        _finishedPlayingSeekTime = seekTime;
    }

    public int getFinishedSeekTime() {
        return _finishedPlayingSeekTime;
    }

    /**
     * Resets the state of the video overlay
     */
    @Override
    public void reset() {
        // Clears seek time and play state together under one write lock. It dispatches no signal,
        // so listeners are not told of the reset.
        _writeLock.lock();
        try {
            _isPlaying = false;
            _seekTime = 0;
        } finally {
            _writeLock.unlock();
        }
    }
    
    public VideoOverlayTracker getTracker() {
        return _tracker;
    }
}
