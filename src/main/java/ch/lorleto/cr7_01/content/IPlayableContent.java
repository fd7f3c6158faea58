package ch.lorleto.cr7_01.content;

import ch.lorleto.cr7_01.content.delegates.IPlayable;

/**
 * Interface for folio view content which can disclose their corresponding IPlayable implementations.
 */
public interface IPlayableContent
{
    /**
     * Gives access to this content's IPlayable delegate.
     */
    IPlayable getPlayDelegate();
}
