package ch.lorleto.cr7_01.content;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;

/**
 * <p>
 * The {@link MediaPlaybackManager} keeps track of the playable content instance
 * that has focus. When another content instance gets focus, the previous one is
 * paused and released.
 * </p>
 */
@Singleton
public class MediaPlaybackManager {
    @GuardedBy("this") private IPlayableContent _focusContent = null;

    @Inject public MediaPlaybackManager() {
    }

    public void setFocusContent(IPlayableContent mediaContent) {
        // Setting the instance that already has focus is a no-op, so it is not paused.
        if (_focusContent == mediaContent) return;
        if (null != _focusContent) {
            // The previous holder is paused and then released before focus moves. Passing null
            // just releases it and clears focus.
            _focusContent.getPlayDelegate().pause();
            _focusContent.getPlayDelegate().release();
        }
        _focusContent = mediaContent;
    }

    public void reset() {
        if (null != _focusContent) {
            _focusContent.getPlayDelegate().reset();
            _focusContent = null;
        }
    }

    /**
     * The reference is kept, so a later setFocusContent with the same instance returns early and
     * does not release again.
     */
    public void onActivityPause() {
        if (null != _focusContent) {
            _focusContent.getPlayDelegate().pause();
            _focusContent.getPlayDelegate().release();
        }
    }
}
