package ch.lorleto.cr7_01.content;

import ch.lorleto.cr7_01.foliomodel.Asset;
import ch.lorleto.cr7_01.foliomodel.PdfAsset;
import ch.lorleto.cr7_01.foliomodel.RasterAsset;
import ch.lorleto.cr7_01.folioview.controller.FolioViewUtils;
import ch.lorleto.cr7_01.image.BitmapFactory;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.pdf.PdfManager;
import ch.lorleto.cr7_01.utils.FileUtils;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;
import ch.lorleto.cr7_01.utils.concurrent.PrioritizedTaskScheduler;
import ch.lorleto.cr7_01.utils.concurrent.ThreadUtils;

import com.adobe.reader.PdfLibrary;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Generates the needed renderers for a {@link IContent}.
 */
@Singleton
public class RendererFactory {

    @Inject
    FileUtils _fileUtils;

    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    FolioViewUtils _folioViewUtils;

    /**
     * Long running asynchronous task executor
     */
    private final BackgroundExecutor _executor;

    @Inject
    PdfManager _pdfManager;

    /**
     * The internal {@link PrioritizedTaskScheduler} used to load PDF data into memory.
     */
    private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler;

    /**
     * The internal {@link PrioritizedTaskScheduler} used to load images into memory.
     */
    private final PrioritizedTaskScheduler<LoadPriority> _rasterScheduler;

    /**
     * Constructor.
     * @param executor an asynchronous task executor
     */
    @Inject
    public RendererFactory(BackgroundExecutor executor) {
        _executor = executor;
        // Separate schedulers keep PDF and raster loads in distinct queues, so each kind can be
        // cancelled without touching the other.
        _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
    }

    /**
     * Returns the best renderer for the given <code>asset</code>.
     * @param article
     * @param asset
     * @return
     */
    public AbstractRenderer rendererForAsset(Article article, Asset asset) {
        AbstractRenderer renderer = null;
        if (asset instanceof PdfAsset) {
            // This path always passes false for enableCache; a cached PDF renderer is only
            // available through rendererForPdfAsset.
            renderer = new PdfAssetRenderer(article, (PdfAsset)asset, _pdfScheduler, _pdfManager, false, _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
            // Only PDF renderers get the asset's declared size; raster renderers are built without
            // it.
            renderer.setContentDeclaredSize(asset.size);
        } else if (asset instanceof RasterAsset) {
            renderer = new RasterAssetRenderer((RasterAsset)asset, _rasterScheduler, _bitmapFactory);
        } else {
            // A null asset fails both instanceof checks and reaches here, where getClass() throws
            // NullPointerException instead of this exception.
            throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
        }
        return renderer;
    }

    /**
     * Creates a renderer for the given <code>asset</code>.
     * @param article
     * @param asset
     * @param keepIdle
     * @param enableCache
     * @return
     */
    public AbstractRenderer rendererForPdfAsset(Article article,
            PdfAsset asset, boolean keepIdle, boolean enableCache) {
        AbstractRenderer renderer = new PdfAssetRenderer(article, asset, _pdfScheduler, _pdfManager, enableCache, _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
        renderer.setContentDeclaredSize(asset.size);
        return renderer;
    }

    /**
     * Release PDF library resources and cancel every background loading tasks.
     */
    public void releaseResources() {
        _pdfScheduler.cancelAll();
        _rasterScheduler.cancelAll();
        // The release task is queued after cancelAll so the cancellation does not drop it, and it
        // runs on the PDF queue rather than on the calling thread.
        ListenableFutureTask<Boolean> task = ListenableFutureTask.create(newPDFLibraryReleaseResourceCallable(_pdfManager.getPdfLibrary()));
        _pdfScheduler.schedule(task, null);
    }

    /**
     * Static so the callable captures only the library, not the factory. An exception from
     * releaseResources surfaces through the future; otherwise it yields true.
     */
    private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLib) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                pdfLib.releaseResources();
                return true;
            }
        };
    }
}
