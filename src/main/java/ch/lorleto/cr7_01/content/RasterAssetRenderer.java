package ch.lorleto.cr7_01.content;

import ch.lorleto.cr7_01.foliomodel.RasterAsset;
import ch.lorleto.cr7_01.image.BitmapFactory;
import ch.lorleto.cr7_01.image.RefCountedBitmap;
import ch.lorleto.cr7_01.utils.concurrent.PrioritizedTaskScheduler;

/**
 * A RasterAssetRenderer wraps a RasterAsset and provides access to the image
 * content via {@link #render()}
 */
public class RasterAssetRenderer extends AbstractRenderer {
    /** The raster asset. */
    private final RasterAsset _asset;

    /** The BitmapFactory */
    private final BitmapFactory _bitmapFactory;

    /**
     * Instantiates a new raster asset renderer.
     *
     * @param asset the asset
     * @param loadScheduler the load scheduler
     * @param bitmapFactory the bitmap factory
     */
    public RasterAssetRenderer(RasterAsset asset, PrioritizedTaskScheduler<LoadPriority> loadScheduler,
                               BitmapFactory bitmapFactory) {
        // There is no viewport or scaling state here; the whole file is decoded on each render.
        super(loadScheduler);
        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }

    /**
     * Renders an image file.
     * 
     * @return The image content
     */
    @Override
    public RefCountedBitmap render() {
        // The path comes from the asset URI. Any decode failure or null result is left entirely to
        // BitmapFactory.decodeFile.
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
