package ch.lorleto.cr7_01.library.preview;

import android.content.Context;

import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;
import ch.lorleto.cr7_01.utils.concurrent.PrioritizedTaskScheduler;

import java.io.File;

import javax.inject.Inject;

/**
 * Builds what FolioPreviewProvider works with: the queue its loads run in and its disk folder.
 */
public class FolioPreviewProviderDependencyFactory
{
    /** Previews fetched from the server at the same time. */
    static final int MAX_SIMULTANEOUS_LOADS = 2;

    @Inject
    Context _context;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    public FolioPreviewProviderDependencyFactory()
    {
    }

    public PrioritizedTaskScheduler<PreviewLoadPriority> createLoadScheduler()
    {
        return new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, MAX_SIMULTANEOUS_LOADS);
    }

    /**
     * @return the folder for the disk cache, created if missing.
     */
    public File getDiskCacheDirectory()
    {
        File directory = new File(_context.getCacheDir(), "previews");
        directory.mkdirs();
        return directory;
    }
}
