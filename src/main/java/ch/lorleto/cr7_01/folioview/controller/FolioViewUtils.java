package ch.lorleto.cr7_01.folioview.controller;

import android.graphics.Rect;

import ch.lorleto.cr7_01.foliomodel.Dimension;
import ch.lorleto.cr7_01.foliomodel.LayoutType;
import ch.lorleto.cr7_01.foliomodel.Overlay;
import ch.lorleto.cr7_01.foliomodel.SupportedOrientations;
import ch.lorleto.cr7_01.foliomodel.TargetDimension;
import ch.lorleto.cr7_01.foliomodel.Tile;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.Orientation;
import ch.lorleto.cr7_01.model.vo.ArticleDescriptor;
import ch.lorleto.cr7_01.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utilities for dealing with the artefacts of a folio.
 */
@Singleton
public class FolioViewUtils {

    /**
     * Static, so it is shared by every instance and set by FolioViewUtils$$StaticInjection rather
     * than the constructor. It is null until that injection has run, and
     * getCurrentFolioOrientation reads it for folios that support both orientations.
     */
    @Inject static DeviceUtils _deviceUtils;

    @Inject
    public FolioViewUtils() {
    }

    /**
     * Synchronously retrieves the orientation the specified folio should use.
     * 
     * @param folio The folio for which the orientation is being queried.
     * @return The current orientation for the specified folio.
     */
    public Orientation getCurrentFolioOrientation(Folio folio) {
        // Portrait is the default for every supported-orientation value other than BOTH and
        // LANDSCAPE_ONLY.
        Orientation orientation = Orientation.PORTRAIT;

        if(folio.getSupportedOrientations() == SupportedOrientations.BOTH) {
            // Only a folio that supports both orientations follows the device.
            orientation = _deviceUtils.getCurrentOrientation();
        } else if(folio.getSupportedOrientations() == SupportedOrientations.LANDSCAPE_ONLY) {
            orientation = Orientation.LANDSCAPE;
        }

        return orientation;
    }

    /**
     * Synchronously retrieves the bounds of the specified overlay, in the given orientation.
     * 
     * @param overlay The overlay to retrieve bounds for.
     * @param orientation The orientation to get the overlay bounds for.
     * @return The bounds of the specified overlay in the specified orientation. Returns null if bounds are unset.
     */
    public Rect getCurrentOverlayBounds(Overlay overlay, Orientation orientation) {
        // Any orientation other than PORTRAIT selects the landscape bounds.
        return (orientation == Orientation.PORTRAIT) ? overlay.portraitBounds : overlay.landscapeBounds;
    }

    /**
     * Synchronously retrieves the bounds of the specified overlay, in the current orientation of the specified article.
     * 
     * @param overlay The overlay to retrieve bounds for.
     * @param article The article to use when determing the overlay's bounds.
     * @return The bounds of the specified overlay in the specified orientation. Returns null if bounds are unset.
     */
    public Rect getCurrentOverlayBounds(Overlay overlay, Article article) {
        return getCurrentOverlayBounds(overlay, getArticleOrientation(article));
    }

    /**
     * An article has no orientation of its own here. It always follows its folio's supported
     * orientations.
     */
    public Orientation getArticleOrientation(Article article) {
        return getCurrentFolioOrientation(article.getFolio());
    }

    public boolean articleIsPortrait(Article article) {
        // convenience function
        return getArticleOrientation(article) == Orientation.PORTRAIT;
    }

    /**
     * Synchronously retrieves the current dimensions of the specified folio.
     * 
     * @param folio The folio for which dimensions are being queried.
     * @return The dimensions for the specified folio.
     */
    public Dimension getCurrentFolioDimensions(Folio folio) {
        TargetDimension targetDimensions = folio.getTargetDimensions();

        // Portrait puts the narrow side as the width. For example, narrow 768 and wide 1024 give
        // 768x1024 in portrait and 1024x768 in landscape.
        return (getCurrentFolioOrientation(folio) == Orientation.PORTRAIT) ?
                new Dimension(targetDimensions.narrowDimension, targetDimensions.wideDimension) :
                    new Dimension(targetDimensions.wideDimension, targetDimensions.narrowDimension);
    }

    /**
     * The descriptor is read only while the article manifest is not loaded and the descriptor is
     * non-null. Passing null always reads from the article itself.
     */
    public List<Tile> getCurrentArticleTiles(Article article, ArticleDescriptor articleDescriptor) {
        if (articleIsPortrait(article)) {
            if (!article.isArticleManifestLoaded() && articleDescriptor != null) {
                return articleDescriptor.portraitTiles;
            }
            return article.getPortraitTiles();
        } else {
            if (!article.isArticleManifestLoaded() && articleDescriptor != null) {
                return articleDescriptor.landscapeTiles;
            }
            return article.getLandscapeTiles();
        }
    }

    public int getCurrentArticleNumberOfPages(Article article, ArticleDescriptor articleDescriptor) {
        if (articleIsPortrait(article)) {
            if (!article.isArticleManifestLoaded() && articleDescriptor != null) {
                return articleDescriptor.portraitPages;
            }
            // -1 means the page count is unspecified. It falls back to the tile count, or stays -1
            // if there are no tiles. A descriptor page count is returned as is, without this
            // fallback.
            int result = article.getPortraitPages();
            if (result == -1) { // Page count unspecified, fall back to the number of tiles
                List<Tile> tiles = article.getPortraitTiles();
                if (tiles != null) {
                    result = tiles.size();
                }
            }
            return result;
        } else {
            if (!article.isArticleManifestLoaded() && articleDescriptor != null) {
                return articleDescriptor.landscapePages;
            }
            int result = article.getLandscapePages();
            if (result == -1) { // Page count unspecified, fall back to the number of tiles
                List<Tile> tiles = article.getLandscapeTiles();
                if (tiles != null) {
                    result = tiles.size();
                }
            }
            return result;
        }
    }

    public LayoutType getCurrentArticleLayoutPolicy(Article article, ArticleDescriptor articleDescriptor) {
        if (articleIsPortrait(article)) {
            if (!article.isArticleManifestLoaded() && articleDescriptor != null) {
                return articleDescriptor.portraitLayoutPolicy;
            }
            return article.getPortraitLayoutPolicy();
        } else {
            if (!article.isArticleManifestLoaded() && articleDescriptor != null) {
                return articleDescriptor.landscapeLayoutPolicy;
            }
            return article.getLandscapeLayoutPolicy();
        }
    }

    /**
     * Unlike the other getters, this one has no descriptor fallback and always reads the article.
     */
    public boolean isCurrentArticleSmoothscrolling(Article article) {
        boolean isPortrait = articleIsPortrait(article);

        return isPortrait ? article.isPortraitSmoothscrolling() : article.isLandscapeSmoothscrolling();
    }

    /**
     * The source of the dimensions is chosen the same way as for tiles. Orientation only decides
     * which side becomes the width.
     */
    public Dimension getCurrentArticleDimensions(Article article, ArticleDescriptor articleDescriptor) {
        TargetDimension targetDimensions;
        if (!article.isArticleManifestLoaded() && articleDescriptor != null) {
            targetDimensions = articleDescriptor.targetDimensions;
        } else {
            targetDimensions = article.getTargetDimensions();
        }

        return articleIsPortrait(article) ? new Dimension(targetDimensions.narrowDimension,targetDimensions.wideDimension) : new Dimension(targetDimensions.wideDimension, targetDimensions.narrowDimension);

    }
}
