package ch.lorleto.cr7_01.content.delegates;

/**
 * A {@link IContent} or its delegate may implement this interface to define
 * its play-like state machine.
 *
 */
public interface IPlayable {

    /**
     * An enumeration of states.
     */
    public enum PlayState {
        RESET, PLAYING, PAUSED;
    }

    public interface OnPlayStateChangedListener {
        void onPlayStateChange(PlayState newState);
    }

    /**
     * This returns whether the call changed the state. ContentPlayDelegate returns false when
     * already playing.
     */
    public boolean play();

    public boolean pause();

    public void release();

    public boolean reset();

    public PlayState getPlayState();

    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);
}
