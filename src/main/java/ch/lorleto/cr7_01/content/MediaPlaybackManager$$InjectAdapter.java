/*
 * Supplies MediaPlaybackManager instances to Dagger: the binding registers the class under its
 * provider and members keys, and get() builds a new instance.
 */
package ch.lorleto.cr7_01.content;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Provides access to Dagger injectable {@link MediaPlaybackManager} instances.
 *
 */
public final class MediaPlaybackManager$$InjectAdapter
    extends Binding<MediaPlaybackManager> implements Provider<MediaPlaybackManager> {
    public MediaPlaybackManager$$InjectAdapter() {
        // The true argument marks this binding as a singleton.
        super("ch.lorleto.cr7_01.content.MediaPlaybackManager",  "members/ch.lorleto.cr7_01.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
    }

    @Override
    public MediaPlaybackManager get() {
        return new MediaPlaybackManager();
    }
}
