package ch.lorleto.cr7_01.content;

import android.view.View;

import ch.lorleto.cr7_01.content.delegates.IContentLifecycle;

/**
 * Base interface for all folio view content.
 */
public interface IContent
{
    /**
     * The Android view that hosts this content; CrossfadeView returns itself.
     */
    View getView();
    IContentLifecycle getLifecycleDelegate();
    boolean setLayerType(int layerType);
}
