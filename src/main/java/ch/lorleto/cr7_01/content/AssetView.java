package ch.lorleto.cr7_01.content;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.Asset;

// TODO: make objects displayed in folio views inherit from a "TileContent" which adheres to an "IContentLifecycle" interface
// that defines which lifecycle methods they must support in order to provide optimized behavior for tile load and render events.
// The methods of the interface should be oriented to functionalities provided by the lifecycle method and not the lifecycle events themselves,
// eg: "StartServicingRenderRequests" or "ReleaseBackingAssets" instead of "onFar" and "onInView"

/**
 * A class for managing the display of a folio asset (JPG, PNG, etc.) on the UI.
 */
public class AssetView extends AbstractBitmapView
{
    /**
     * Rejects a null asset up front, because onDraw logs the asset's uri on every frame.
     */
    public AssetView(Context context, AbstractRenderer renderer, Asset asset, LoadPriority.ContentType contentType) {
        super(context, renderer, contentType);

        if (asset == null) {
            throw new IllegalArgumentException("Asset must not be null");
        }

        _asset = asset;
    }

    /**
     * Synchronized on this view, so code that posts a bitmap under the same lock cannot interleave
     * with the swap. A newly posted bitmap replaces the current one, which is released first, so
     * only one canvas bitmap is held.
     */
    @Override
    public synchronized void onDraw(Canvas canvas)
    {
        if (_postedBitmap != null) {
            if (_canvasBitmap != null) {
                _canvasBitmap.release();
                _canvasBitmap = null;
            }

            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }

        if (_canvasBitmap == null || _canvasBitmap.getBitmap() == null) {
            canvas.drawColor(Color.TRANSPARENT);
            DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s", _asset.uri);
        }
        else if (_renderer.isViewportScalable() && _canvasBitmap.getViewport() != null) {
            if (_canvasBitmap.getScalingFactor() == _scalingFactor) {
                canvas.drawBitmap(
                        _canvasBitmap.getBitmap(),
                        null,
                        _canvasBitmap.getViewport(),
                        null);
                DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - viewport: %s - asset: %s", _canvasBitmap.getViewport(), _asset.uri);
            }
            else {
                // Since the scaling factor of the bitmap doesn't match the scaling factor of the view,
                // the bitmap and viewport rect will not line up properly, so we don't bother drawing it.
                // This leaves the canvas empty, which will eventually be filled by our render requests,
                // provided that we're actually within the viewport.
                canvas.drawColor(Color.TRANSPARENT);
                DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - scaling factor mismatch, clearing viewport canvas - asset: %s", _asset.uri);
            }
        }
        else {
            // In the non-viewport case the whole bitmap (null source rect) is stretched to the
            // view's current size, so a 256x256 bitmap fills a 1024x768 view. The rect is reset in
            // place each frame instead of being allocated.
            int width = getWidth();
            int height = getHeight();
            _canvasBitmapRect.set(0, 0, width, height);
            canvas.drawBitmap(
                    _canvasBitmap.getBitmap(),
                    null,
                    _canvasBitmapRect,
                    null);
            DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - draw to view dimensions: %s - asset: %s", _canvasBitmapRect, _asset.uri);
        }
    }
}
