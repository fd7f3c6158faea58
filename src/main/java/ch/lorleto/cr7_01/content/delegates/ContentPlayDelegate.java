/*
 * Tracks a play state of RESET, PLAYING or PAUSED and tells an optional listener about each real
 * transition. play, pause and reset return true only when the state actually changed, and they
 * call the listener after the new state is stored. None of these methods is synchronized.
 */
package ch.lorleto.cr7_01.content.delegates;

/**
 * Basic {@link IPlayable} implementation keeping track of the play state and notifying its changes.
 *
 */
public class ContentPlayDelegate implements IPlayable {

    // Internal "play state" attribute.
    private PlayState _state = PlayState.RESET;

    // Listener used to notify the "play state" changes.
    private OnPlayStateChangedListener _listener;

// BEGIN IPlayable Implementation
    @Override
    public boolean play() {
        boolean stateChanged = false;
        // Works from either RESET or PAUSED, so a paused item resumes through the same call.
        if (_state != PlayState.PLAYING) {
            _state = PlayState.PLAYING;
            if (_listener != null) {
                _listener.onPlayStateChange(PlayState.PLAYING);
            }
            stateChanged = true;
        }
        return stateChanged;
    }

    @Override
    public boolean pause() {
        boolean stateChanged = false;
        // Only a PLAYING state can pause, so a call from RESET or PAUSED returns false.
        if (_state == PlayState.PLAYING) {
            _state = PlayState.PAUSED;
            if (_listener != null) {
                _listener.onPlayStateChange(PlayState.PAUSED);
            }
            stateChanged = true;
        }
        return stateChanged;
    }

    @Override
    public void release() {
        if (_state == PlayState.PLAYING) {
        }
    }

    @Override
    public boolean reset() {
        boolean stateChanged = false;
        // Works from PLAYING or PAUSED.
        if (_state != PlayState.RESET) {
            _state = PlayState.RESET;
            if (_listener != null) {
                _listener.onPlayStateChange(PlayState.RESET);
            }
            stateChanged = true;
        }
        return stateChanged;
    }

    @Override
    public PlayState getPlayState() {
        return _state;
    }

    @Override
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        // Only one listener is kept, so a new one replaces the old, and null stops notifications.
        _listener = listener;
    }
// END IPlayable Implementation
}
