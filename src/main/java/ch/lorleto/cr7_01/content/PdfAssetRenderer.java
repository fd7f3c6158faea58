/*
 * Renders one page of a PDF asset into a bitmap for the content loading pipeline. render() builds
 * a page request from the asset path, page index, scaling factors and viewport, then
 * getPageBitmap() sends it to a PDF document that is created on first use. It blocks on a private
 * lock until the callback sink reports a status or the wait times out. The sink copies the
 * delivered bitmap and signals, and render() turns the status into a PdfBitmap or an exception.
 * The scaling, viewport, declared size and scaling behavior setters only affect later render()
 * calls, and unload() releases the cached document.
 */
package ch.lorleto.cr7_01.content;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.Dimension;
import ch.lorleto.cr7_01.foliomodel.PdfAsset;
import ch.lorleto.cr7_01.foliomodel.ScalingBehavior;
import ch.lorleto.cr7_01.folioview.controller.FolioViewUtils;
import ch.lorleto.cr7_01.image.BitmapFactory;
import ch.lorleto.cr7_01.image.PdfBitmap;
import ch.lorleto.cr7_01.image.RefCountedBitmap;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.pdf.PdfManager;
import ch.lorleto.cr7_01.pdf.PdfPageBitmapRequest;
import ch.lorleto.cr7_01.pdf.PdfPageBitmapResponse;
import ch.lorleto.cr7_01.utils.FileUtils;
import ch.lorleto.cr7_01.utils.concurrent.PrioritizedTaskScheduler;
import ch.lorleto.cr7_01.utils.concurrent.ThreadUtils;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.adobe.reader.PdfDocument;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Wraps a PDF Asset and provides access to the PDF content via
 * {@link #render()}.
 */
public class PdfAssetRenderer extends AbstractRenderer {

    private final PdfAsset _asset;
    ThreadUtils _threadUtils;
    BitmapFactory _bitmapFactory;
    final FileUtils _fileUtils;
    private PdfManager _pdfManager;
    /**
     * Milliseconds passed to each wait and also the limit on total time since the request was
     * sent; reaching it marks the request as timed out.
     */
    private static final int WAIT_TIMEOUT = 15000;
    private boolean _isViewportScalable = false;
    /**
     * Scales the asset size into the bitmap size and the request zoom level, while
     * _anchorScalingFactor only sizes the folio viewport rect.
     */
    private float _scalingFactor = 1.0f;
    private float _anchorScalingFactor = 1.0f;

    /**
     * Viewport used by the previous render(); a non-empty one that differs from the current
     * viewport is allowed only for viewport-scalable renderers.
     */
    private Rect _prevViewportRect = new Rect();
    private Rect _viewportRect = new Rect();

    private Dimension _contentDeclaredSize = null;
    private ScalingBehavior _scalingBehavior = null;

    /**
     * Sink for the request in flight; replaced on each getPageBitmap() call and set to null when
     * it returns.
     */
    private PdfDocumentAdviseSink _sink = null;
    /**
     * Closed and set to null after a timeout or out of memory, so the next request creates and
     * opens a new document.
     */
    private PdfDocument _pdfDoc = null;   // will be created when used


    public PdfAssetRenderer(Article article, PdfAsset asset, PrioritizedTaskScheduler<LoadPriority> loadScheduler, PdfManager pdfManager,
            boolean isViewportScalable, FolioViewUtils utils, ThreadUtils threadUtils, BitmapFactory bitmapFactory, FileUtils fileUtils) {
        super(loadScheduler);

        // The article and its folio must be non-null, but the article is not kept after this
        // check.
        if (article == null || article.getFolio() == null) {
            throw new IllegalArgumentException("Article/Folio is NULL.");
        }

        _isViewportScalable = isViewportScalable;
        _asset = asset;
        _pdfManager = pdfManager;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;
    }

    /**
     * Renders a PDF file.
     * 
     * @return The PDF content
     */
    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException {
        // The first render has an empty previous rect, so it passes for any viewport.
        if (!_prevViewportRect.isEmpty() && !_prevViewportRect.equals(_viewportRect)) {
            if (!_isViewportScalable) {
                throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
            }
        }
        // Remembered so the next render can detect a viewport change.
        _prevViewportRect.set(_viewportRect);

        String filePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
        // Asset page indexes start at 1 and request pages at 0, e.g. pageIndex 3 becomes page 2,
        // and a pageIndex of 0 is clamped to page 0.
        int pageNum = _asset.pageIndex - 1;
        pageNum = Math.max(pageNum, 0); // never below the first page
        // The overlay flag in the log is true when a scaling behavior has been set.
        DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d ENTER PdfAssetRenderer.render(overlay=%b): %s %d", SystemClock.uptimeMillis(), this.hashCode(), _scalingBehavior != null, filePath, pageNum);
        PdfPageBitmapRequest pdfPageRequest = new PdfPageBitmapRequest();
        pdfPageRequest.filePath = filePath;
        pdfPageRequest.pageNum = pageNum;
        pdfPageRequest.zoomLevel = _scalingFactor;

        pdfPageRequest.scalingBehavior = _scalingBehavior;
        pdfPageRequest.folioViewportRect = calculateFolioViewportRect();

        // The same rect is later stored on the PdfBitmap as its viewport.
        pdfPageRequest.srcRect = calculateSrcRect();

        pdfPageRequest.declaredSize = _contentDeclaredSize;

        PdfBitmap bitmap = null;
        // Blocks this thread until the sink reports, the request is cancelled, or the timeout is
        // reached.
        PdfPageBitmapResponse pdfPageResponse = getPageBitmap(pdfPageRequest);
        if (pdfPageResponse != null) {
            // 6 = cancelled, 5 = timed out
            if (pdfPageResponse.status == 6 || pdfPageResponse.status == 5) {
                // Cancel and timeout both surface as CancellationException, so callers see an
                // aborted load rather than a failed one.
                throw new CancellationException("getPageBitmap is canceled.");
            } else if (pdfPageResponse.status != 0 || pdfPageResponse.bitmap == null) {
                // Any other non-zero status, such as out of memory or the failed status set for a
                // page mismatch, or a missing bitmap, is a failure.
                throw new IllegalStateException("getPageBitmap failed");
            } else {
                bitmap = new PdfBitmap(pdfPageResponse.bitmap);
                // Viewport and scaling factor are recorded so users of the bitmap know which
                // region and zoom it holds.
                bitmap.setViewport(pdfPageRequest.srcRect);
                bitmap.setScalingFactor(_scalingFactor);
                // set the croppedBox
                bitmap.setCropBox(pdfPageResponse.cropBox);
            }
        }
        DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d LEAVE PdfAssetRenderer.render", SystemClock.uptimeMillis(), this.hashCode());
        return bitmap;
    }

    private PdfPageBitmapResponse getPageBitmap(PdfPageBitmapRequest request) {

        // One document per renderer, reused across renders until it is closed here or released by
        // unload().
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null)
                throw new IllegalArgumentException("Failed to create PdfDocument.");
        }

        // create an object to be used as the signal for object waiting
        final Object o = new Object();
        // Each request gets its own lock object and sink, so every call starts with status -1 and
        // no bitmap.
        _sink = new PdfDocumentAdviseSink(o);
        // Attached before the request is issued so the callback for it reaches this sink.
        _pdfDoc.attachSink(_sink);
        if (!_pdfDoc.isOpened()) {
            if (!_pdfDoc.open()) {
                DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
                throw new IllegalStateException("Failed to open PDF file.");
            }
        }

        // Start time for the total timeout, because a wait can also end on a notify or a spurious
        // wake-up.
        long tic = System.currentTimeMillis();
        // The result arrives later through onPageBitmapReady on the sink.
        _pdfDoc.getPageBitmap(request);
        // wait until the sink reports a status (-1 = no response yet)
        synchronized (o) {
            // The status is checked before each wait, so a status the callback has already set
            // skips waiting.
            while (_sink._status == -1) {
                try {
                    o.wait(WAIT_TIMEOUT);
                } catch (InterruptedException ex) {
                    DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d", request.filePath, request.pageNum, System.currentTimeMillis() - tic);
                    // Cancels the pending request and forces the cancelled status so render()
                    // throws CancellationException.
                    _pdfDoc.cancelGetPageBitmap();
                    _sink._status = 6; // cancelled
                    break;
                }

                // if we get WAIT_TIMEOUT, we should treat it as TIME_OUT
                long toc = System.currentTimeMillis();
                // Example: a wake-up at 4000 ms with no status loops and waits again for up to
                // another 15000 ms, while a wake-up at 15000 ms or later sets the timed-out
                // status.
                if (toc - tic >= WAIT_TIMEOUT) {
                    DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d", request.filePath, request.pageNum, toc - tic);
                    _sink._status = 5; // timed out
                }

                // close the pdf doc on time out (5) or out of memory (7)
                if (_sink._status == 5 || _sink._status == 7) {
                    // must release resources before closing the doc
                    _bitmapFactory.releaseResources();
                    // after close, set pdfdoc to null so that it can be
                    // recreated again
                    _pdfDoc.detachSink(_sink);
                    _pdfDoc.close();
                    _pdfDoc = null;
                    break;
                }
            }
            // out of memory reported before the wait loop was entered
            if (_sink._status == 7 && _pdfDoc != null) {
                // Same cleanup as in the loop, so the next request opens a new document.
                _bitmapFactory.releaseResources();
                _pdfDoc.detachSink(_sink);
                _pdfDoc.close();
                _pdfDoc = null;
            }
        }
        // After a timeout or out of memory the sink was already detached and the document is null,
        // hence the check.
        if (_pdfDoc != null)
            _pdfDoc.detachSink(_sink);

        PdfPageBitmapResponse response = new PdfPageBitmapResponse();
        response.status = _sink._status;

        // check for validity of response
        if (response.status == 0) {
            // if the response arrived had valid data
            if (request.pageNum == _sink._pageNum) {
                response.pageNum = _sink._pageNum;
                // With status 0 but no bitmap from the library, the response has no bitmap and
                // render() rejects it.
                if (_sink._bitmap != null) {
                    response.bitmap = _sink._bitmap;
                    response.cropBox = _sink._cropBox;
                }
            } else {
                // invalid pageNum
                DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d", request.filePath, request.pageNum, System.currentTimeMillis() - tic);
                // Even a valid bitmap is discarded when it belongs to another page.
                response.status = 1; // failed
            }
        }

        // Between requests getPdfDocumentAdviseSink() therefore returns null.
        _sink = null;
        return response;                
     }

    @Override
    public boolean isViewportScalable() {
        return _isViewportScalable;
    }

    @Override
    public void setScalingFactor(float anchorFactor, float scalingFactor) {
        // The anchor factor sizes the folio viewport rect, and the scaling factor sizes the source
        // rect and zoom level.
        _anchorScalingFactor = anchorFactor;
        _scalingFactor = scalingFactor;
    }

    @Override
    public void setViewport(Rect viewport) {
        // Non-scalable renderers always render the whole page, so any viewport is rejected, even a
        // null one.
        if (!_isViewportScalable) {
            throw new IllegalStateException("Only viewport scalable renderers take viewports. " +
                "Non-viewport scalable renderers will render the entire pdf");
        }
        // A null or empty viewport is ignored and the last viewport stays in use.
        if (viewport != null && !viewport.isEmpty()) {
            _viewportRect.set(viewport);
        }
    }

    @Override
    public Rect getViewport() {
        // Returns the internal rect itself, so changing it changes the viewport of the next
        // render.
        return _viewportRect;
    }

    @Override
    public void setContentDeclaredSize(Dimension contentDeclaredSize) {
        this._contentDeclaredSize = contentDeclaredSize;
    }

    @Override
    public void setScalingBehavior(ScalingBehavior scalingBehavior) {
        // A non-null behavior turns off viewport cropping in calculateSrcRect() and is passed to
        // the PDF request.
        this._scalingBehavior = scalingBehavior;
    }

    @Override
    public void unload() {
        if (_pdfDoc != null) {
            // Unlike the timeout path, the document goes back through the library's release call
            // instead of close().
            _pdfDoc.detachSink(_sink);
            _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
            _pdfDoc = null;
        }
    }

    /** Calculates the Folio viewport rect for the given PdfAsset. */
    private Rect calculateFolioViewportRect() {
        // Example: an anchor factor of 1.5 with an asset size of 1024x768 gives the rect
        // (0,0,1536,1152).
        return new Rect(0, // left
            0, // top
            Math.round(_anchorScalingFactor * _asset.size.width), // right
            Math.round(_anchorScalingFactor * _asset.size.height)); // bottom
    }


    private Rect calculateSrcRect() {
        int width = Math.round(_asset.size.width * _scalingFactor);
        int height = Math.round(_asset.size.height * _scalingFactor);
        Rect srcRect = new Rect(0, 0, width, height);
        if (_scalingBehavior == null) { // if _scalingBehavior is set, the
                                        // viewport is not applied
            if (_viewportRect != null && !_viewportRect.isEmpty()) {
                // Rect.intersect shrinks srcRect to the overlap, e.g. page (0,0,2048,1536) and
                // viewport (1000,500,3000,900) give (1000,500,2048,900); with no overlap srcRect
                // is left unchanged, so it is emptied explicitly.
                if (!srcRect.intersect(_viewportRect)) {
                    srcRect.setEmpty();
                }
                if (srcRect.isEmpty()) {
                    DpsLog.e(DpsLogCategory.PDF, "srcRect of PDF is empty!");
                }

                // Caps width and height at the full scaled page size; in the example the width is
                // 1048 and right stays 2048.
                width = Math.min(srcRect.width(), width);
                height = Math.min(srcRect.height(), height);

                srcRect.right = srcRect.left + width;
                srcRect.bottom = srcRect.top + height;
            }
        }
        return srcRect;
    }


    PdfDocumentAdviseSink getPdfDocumentAdviseSink() {
        return _sink;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ", uri:" + _asset.uri;
    }

    /**
     * Receives the library callback for one request and wakes the thread waiting in
     * getPageBitmap().
     */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {

        /**
         * Written by the callback and read by getPageBitmap() after it wakes; -1 means no callback
         * has arrived yet.
         */
        public int _status = -1; // no response yet
        public int _pageNum = -1; // invalid
        public Bitmap _bitmap = null;
        public Rect _cropBox = null;
        private final Object _responseReadySignal;

        public PdfDocumentAdviseSink(Object responseReadySignal) {
            _responseReadySignal = responseReadySignal;
        }

        @Override
        public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
            _status = status;
            _pageNum = pageNum;
            _cropBox = cropBox;

            if (_status == 0 && bitmap != null) {
                // keep a copy of the bitmap returned by the PDF lib
                try {
                    // The copy gives the renderer its own bitmap; if the copy runs out of memory,
                    // the status becomes 7 and getPageBitmap() closes the document.
                    _bitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
                } catch (OutOfMemoryError oom) {
                    DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                    _bitmap = null;
                    _status = 7; // out of memory
                }     
            } else {
                _bitmap = null;
            }

            // signal
            synchronized (_responseReadySignal) {
                // Object.notify requires holding the lock; it wakes the thread waiting in
                // getPageBitmap().
                _responseReadySignal.notify();
            }
        }
    }
}
