/*
 * Singleton holding the injected preview provider, so every PreviewCachingStrategy built by create
 * for a cover grid shares that one provider.
 */
package ch.lorleto.cr7_01.library;

import ch.lorleto.cr7_01.library.preview.FolioPreviewProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreviewCachingStrategyFactory
{
    @Inject
    FolioPreviewProvider _folioPreviewProvider;

    @Inject
    public PreviewCachingStrategyFactory()
    {
    }

    public PreviewCachingStrategy create(CoverGridView view)
    {
        return new PreviewCachingStrategy(view, _folioPreviewProvider);
    }
}
