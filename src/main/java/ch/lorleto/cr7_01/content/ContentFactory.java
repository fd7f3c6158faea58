/*
 * Builds the view for one folio tile. contentForTile picks a builder from the runtime type of the
 * tile's content, and each builder wraps AssetViews in a CrossfadeView, giving each AssetView its
 * own renderer from the injected RendererFactory. The optional browse thumbnail becomes the
 * background layer and the content itself the foreground layer. PDF content also gets a third,
 * viewport layer, so raster content yields at most two views and PDF content at most three.
 */
package ch.lorleto.cr7_01.content;

import android.content.Context;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.PdfAsset;
import ch.lorleto.cr7_01.foliomodel.RasterAsset;
import ch.lorleto.cr7_01.foliomodel.Tile;
import ch.lorleto.cr7_01.folioview.controller.FolioViewUtils;
import ch.lorleto.cr7_01.folioview.model.FolioViewModel;
import ch.lorleto.cr7_01.image.BitmapFactory;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.pdf.PdfManager;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentFactory
{
    @Inject RendererFactory _rendererFactory;
    @Inject FolioViewModel _folioViewModel;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject PdfManager _pdfManager;

    @Inject
    public ContentFactory() {

    }

    /**
     * Returns null when the tile is null or when its content is neither a RasterAsset nor a
     * PdfAsset. A browse thumbnail of any other type is treated as absent, so the crossfade then
     * has no background layer.
     */
    public CrossfadeView contentForTile(Article article, Tile tile, Context context)
    {
        CrossfadeView tileView = null;

        if (tile != null) {
            RasterAsset browseThumbnail = (tile.browseThumbnail instanceof RasterAsset) ? (RasterAsset) tile.browseThumbnail : null;

            if (tile.content instanceof RasterAsset) {
                tileView = contentForRasterAsset(article, (RasterAsset) tile.content, browseThumbnail, context);
            }
            else if (tile.content instanceof PdfAsset) {
                tileView = contentForPdfAsset(article, (PdfAsset) tile.content, browseThumbnail, context);
            }
        }

        return tileView;
    }

    private CrossfadeView contentForRasterAsset(Article article, RasterAsset imageAsset, RasterAsset browseThumbnailAsset, Context context)
    {
        // TODO: only have one asset view when there's no browse thumbnail

        AssetView browseAssetView = (browseThumbnailAsset == null)
                ? null
                : new AssetView(context, _rendererFactory.rendererForAsset(article, browseThumbnailAsset), browseThumbnailAsset, LoadPriority.ContentType.TILE_BACKGROUND);

        AssetView imageAssetView = new AssetView(context, _rendererFactory.rendererForAsset(article, imageAsset), imageAsset, LoadPriority.ContentType.TILE_FOREGROUND);

        // No viewport view is passed here, so the crossfade only fades from the thumbnail, when
        // there is one, to the full image.
        return new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, browseAssetView, imageAssetView);
    }

    private CrossfadeView contentForPdfAsset(Article article, PdfAsset pdfAsset, RasterAsset browseThumbnailAsset, Context context) {
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "%s -- %s", pdfAsset.uri.toString(), (browseThumbnailAsset == null) ? null : browseThumbnailAsset.uri.toString());

        AssetView browseThumbnailView = (browseThumbnailAsset == null)
                ? null
                : new AssetView(context, _rendererFactory.rendererForAsset(article, browseThumbnailAsset), browseThumbnailAsset, LoadPriority.ContentType.TILE_BACKGROUND);
        // The two PDF renderers differ only in their last argument. The second one backs the view
        // handed to the crossfade as its viewport layer, which the CrossfadeView constructor
        // rejects unless it implements IScalableContent.
        AssetView pdfRenderingView = new AssetView(context, _rendererFactory.rendererForPdfAsset(article, pdfAsset, false, false), pdfAsset, LoadPriority.ContentType.TILE_FOREGROUND);
        AssetView pdfViewportView = new AssetView(context, _rendererFactory.rendererForPdfAsset(article, pdfAsset, false, true), pdfAsset, LoadPriority.ContentType.TILE_VIEWPORT);

        return new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, browseThumbnailView, pdfRenderingView, pdfViewportView);
    }
}
