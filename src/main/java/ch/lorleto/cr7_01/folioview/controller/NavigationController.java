package ch.lorleto.cr7_01.folioview.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import ch.lorleto.cr7_01.LibraryActivity;
import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.Dimension;
import ch.lorleto.cr7_01.foliomodel.LayoutType;
import ch.lorleto.cr7_01.foliomodel.Tile;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.ScrollPosition;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.collection.SignalingList;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class is intended to simplify navigation requests within a folio.
 */
@Singleton
public class NavigationController {
    /**
     * Authorities and paths recognized in 'goto' URIs.
     */
    private static final String AUTHORITY_FOLIO_NAVIGATION = "FolioNavigation";
    /**
     * Authority and path are compared case-sensitively against these constants, while the URI
     * scheme is matched case-insensitively.
     */
    private static final String AUTHORITY_APPLICATION_VIEW_STATE = "ApplicationViewState";
    private static final String PATH_TO_LIBRARY = "/library";
    private static final String PATH_TO_LASTVIEW = "/lastview";

    public enum ArticleBoundary { FIRST, LAST }
    /**
     * RESET_ARTICLE_POSITION_IF_FLATTENED only acts on articles whose layout policy is HORIZONTAL.
     */
    public enum SetFolioPositionOptions { NONE, RESET_ARTICLE_POSITION_IF_FLATTENED }

    @Inject ViewControllerFactory _controllerFactory;
    @Inject FolioViewUtils _folioViewUtils;

    /**
     * Volatile so a folio set on one thread is seen by others. A null folio means the controller
     * is not initialized.
     */
    private volatile Folio _folio = null;
    private volatile FolioBackStackManager _backStackManager = null;

    @Inject
    public NavigationController() { }

    /**
     * Sets the folio that is subject to navigation control.
     * @param folio The folio that is subject to navigation control.
     */
    public void setCurrentFolio(Folio folio) {
        _folio = folio;
        // Each new folio gets a fresh back stack manager, replacing any earlier one, including one
        // set through setBackStackManager.
        _backStackManager = _controllerFactory.createBackStackManager(folio);
    }

    /**
     * Sets the reader's reading position directly at an article's starting or ending edge.
     * @param article article to navigate to.
     * @param boundary The article boundary to jump to in the target article.
     */
    public void setArticlePosition(Article article, ArticleBoundary boundary) {
        // The initialization check comes before argument validation, so an unset folio throws
        // IllegalStateException even for null arguments.
        verifyInitialized();

        if (boundary == null) {
            throw new IllegalArgumentException("boundary argument should not be null.");
        }

        if (article == null) {
            throw new IllegalArgumentException("article argument should not be null.");
        }

        // A null descriptor means the article's own tiles are always used.
        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article, null);

        if (tiles == null) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article %s.", article.getId());
            return;
        }

        // For an empty tile list, LAST gives index -1. getOffsetForTileIndex then returns -1 and
        // the position is left unchanged.
        int offsetTileIndex = (boundary == ArticleBoundary.FIRST) ? 0 : tiles.size() - 1;

        int targetOffset = getOffsetForTileIndex(article, offsetTileIndex);

        if (targetOffset >= 0) {
            article.setScrollPosition(new ScrollPosition(targetOffset, offsetTileIndex, offsetTileIndex, offsetTileIndex),
                    this, true);
        }
    }

    /**
     * Sets the reader's reading position directly at an article's starting or ending edge.
     * @param articleId article Id of the desired target article.
     * @param boundary The article boundary to jump to in the target article.
     */
    public void setArticlePosition(String articleId, ArticleBoundary boundary) {
        verifyInitialized();

        Article targetArticle = getArticleById(_folio, articleId);
        if (targetArticle == null) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to %s page of unknown article %s.",
                    boundary.toString(), articleId);
            return;
        }

        setArticlePosition(targetArticle, boundary);
    }

    /**
     * Sets the reader's reading position directly to an arbitrary offset within the specified article.
     *
     * @param articleId article Id of the desired target article.
     * @param location The zero-offset page number in the target article to jump to.
     */
    public void setArticlePosition(String articleId, double location) {
        verifyInitialized();

        // Negative locations are rejected before the article lookup. The accepted range is 0 up
        // to, but not including, the tile count.
        if (location < 0) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article %s.", location, articleId);
            return;
        }

        Article targetArticle = getArticleById(_folio, articleId);
        if (targetArticle == null) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to unknown article %s.", articleId);
            return;
        }

        List<Tile> dpsTiles = _folioViewUtils.getCurrentArticleTiles(targetArticle, null);
        if (dpsTiles == null) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article %s.", articleId);
            return;
        }

        if (location >= dpsTiles.size()) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article %s.", location, articleId);
            return;
        }

        // The integer part selects the tile, and the fraction is the distance into it. For
        // example, 2.25 with a horizontal tile at left 2048 and width 1024 gives 2048 + 256 =
        // 2304.
        double trueOffset = Math.floor(location);
        double fractionOffset = location - trueOffset;
        int targetIndex = (int)trueOffset;
        int targetOffset;
        Rect b = dpsTiles.get(targetIndex).bounds;

        if (_folioViewUtils.getCurrentArticleLayoutPolicy(targetArticle, null) == LayoutType.HORIZONTAL) {
            targetOffset = b.left + (int)Math.round(fractionOffset * b.width());
        } else {
            targetOffset = b.top + (int)Math.round(fractionOffset * b.height());
        }
        // For non-negative locations, the (int) cast truncates exactly as floor does, so the index
        // matches targetIndex.
        targetArticle.setScrollPosition(new ScrollPosition(targetOffset, (int)location, (int)location, (int)location),
                this, true);
    }

    /**
     * Resets the reading position on the Folio front matter highlighting the currently targeted article
     * thumbnail. This will adjust the Folio reading position to the begining of the article.
     *
     * @param targetArticle the target article.
     */
    public void setFolioPosition(Article targetArticle) {
        setFolioPosition(targetArticle.getId(), SetFolioPositionOptions.NONE);
    }

    /**
     * Resets the reading position on the Folio front matter highlighting the currently targeted article
     * thumbnail. 
     *
     * @param articleId article Id of the target article.
     * @param options whether reset article position or not. This is only applied for flattened Folios.
     */
    public void setFolioPosition(String articleId, SetFolioPositionOptions options) {
        verifyInitialized();

        // An unknown article id does nothing and logs nothing.
        int articleIndex = getArticleIndexById(_folio, articleId);
        if (articleIndex >= 0) {
            // Reset the current article's position when leaving it. We do this before changing the folio position
            // so that its position will be reset for when we navigate back to it from the front matter.
            Article article = _folio.getArticles().get(articleIndex);
            // "Flattened" here means the article uses the HORIZONTAL layout policy.
            boolean isArticleFlattened =
                    _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL;
            if (options == SetFolioPositionOptions.RESET_ARTICLE_POSITION_IF_FLATTENED && isArticleFlattened) {
                setArticlePosition(article, ArticleBoundary.FIRST);
            }

            // Now go to the folio front matter, focused on this article
	        Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
            // Articles are treated as one folio width apart. For example, index 3 in a 1024-wide
            // folio gives offset 3072.
            _folio.setScrollPosition(new ScrollPosition(articleIndex * folioDimensions.width, articleIndex, articleIndex, articleIndex),
                    this, true);
        }
    }

    /**
     * Sets the reader's reading position to the article described by the provided Uri.
     * @param navToUri A 'navto' URI that corresponds to articles via their handlerUrl in the Folio's ToC.
     */
    public void handleNavToUri(Uri navToUri) {
        verifyInitialized();

        // equalsIgnoreCase returns false for a null scheme, so a URI without a scheme is rejected
        // here.
        if (!"navto".equalsIgnoreCase(navToUri.getScheme())) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a navto: %s", navToUri);
            return;
        }

        // Extract the article id and the target page from the URI.
        String authority = navToUri.getAuthority();
        // The authority is the article id and the fragment is "first", "last" or a page number.
        // The folio position is set afterwards even if the fragment is unparsable. With no
        // fragment, a flattened article is reset to its start.
        String fragment = navToUri.getFragment();

        // Set the article scroll position.
        if (fragment != null) {
            // "first" and "last" are checked before any numeric parse, without regard to case.
            ArticleBoundary boundary = parseBoundary(fragment);

            if (boundary != null) {
                setArticlePosition(authority, boundary);
            } else {
                try {
                    setArticlePosition(authority, Double.valueOf(Double.parseDouble(fragment)));
                } catch (NumberFormatException e) {
                    DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to parse navto fragment.");
                }
            }
        }

        // Set the folio reading position.
        setFolioPosition(authority,
                fragment == null
                        ? SetFolioPositionOptions.RESET_ARTICLE_POSITION_IF_FLATTENED
                        : SetFolioPositionOptions.NONE);
    }

    /**
     * Handles DPS 'goto' URIs (like goto://lastview and goto://library).
     * @param gotoUri A 'goto' URI that corresponds goToLastView/goToLibrary functionality.
     */
    public void handleGoToUri(Uri gotoUri) {
        verifyInitialized();

        // As with navto, a null scheme is rejected.
        if (!"goto".equalsIgnoreCase(gotoUri.getScheme())) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a goto: %s", gotoUri);
            return;
        }

        String authority = gotoUri.getAuthority();
        String path = gotoUri.getPath();

        // Only these two exact authority and path pairs do anything. Any other goto URI is
        // silently ignored.
        if (AUTHORITY_APPLICATION_VIEW_STATE.equals(authority) && PATH_TO_LIBRARY.equals(path)) {
            gotoLibrary();
        } else if (AUTHORITY_FOLIO_NAVIGATION.equals(authority) && PATH_TO_LASTVIEW.equals(path)) {
            goToLastSavedPosition();
        }
    }

    /**
     * Needs no folio, so verifyInitialized is not called. FLAG_ACTIVITY_CLEAR_TOP finishes
     * activities above an existing library activity in the task.
     */
    public void gotoLibrary() {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, LibraryActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            currentActivity.startActivity(intent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot goto Library because the currentActivity is null");
        }
    }

    /**
     * Navigates to the last saved position.
     */
    public void goToLastSavedPosition() {
        verifyInitialized();

        // Uses whichever manager was set last, by setCurrentFolio or by setBackStackManager.
        _backStackManager.goBackToLastSavedLocation();
    }
    /**
     * @return whether {@link #goToLastSavedPosition()} can currently set a new reading position or not.
     */
    public boolean canGoToPreviousReadingPosition() {
        verifyInitialized();

        return _backStackManager.canGoToPreviousReadingPosition();
    }

    /**
     * @return A signal that is raised when a new back position has been added to the BackStackManager.
     */
    public Signal<Void> getNewPositionSavedSignal() {
        verifyInitialized();

        return _backStackManager.getNewPositionSavedSignal();
    }

    /**
     * @return A signal that is raised when reader has jumped back to last saved position.
     */
    public Signal<Void> getNavigatedBackSignal() {
        verifyInitialized();

        return _backStackManager.getNavigatedBackSignal();
    }

    /**
     * Gets the best offset for a tile by index, according to the specified article's layout policy and current
     * orientation.
     * @param article The article for which to look up the tile.
     * @param index index The tile index.
     * @return The best offset for the specified tile index, or -1 if invalid/unsupported.
     */
    private int getOffsetForTileIndex(Article article, int index) {
        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article, null);
        int result = -1;

        // An empty list or an out-of-range index leaves the result at -1, which callers treat as
        // "do not move".
        if (tiles != null && index >= 0 && index < tiles.size()) {
            if (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
                result = tiles.get(index).bounds.left;
            } else {
                result = tiles.get(index).bounds.top;
            }
        }

        return result;
    }

    /**
     * Finds the index of the specified article, by its folio-relative name, relative to the
     * specified folio.
     * @param folio The folio in which to look up the article.
     * @param articleId The id of the article to look up.
     * @return Returns the index of the specified article if it exists, or -1 if the article is not part of the folio.
     */
    private int getArticleIndexById(Folio folio, String articleId) {
        SignalingList<Article> articles = folio.getArticles();
        for (int i = 0; i < articles.size(); i++) {
            // The first article with a matching id wins when ids are duplicated. A null articleId
            // never matches.
            if (articles.get(i).getId().equals(articleId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the specified article, by its folio-relative name, in the specified folio.
     * @param folio The folio in which to look up the article.
     * @param articleId The id of the article to look up.
     * @return Returns the specified article if it exists, or null if the article is not part of the folio.
     */
    private Article getArticleById(Folio folio, String articleId) {
        int articleIndex = getArticleIndexById(folio, articleId);
        return articleIndex >= 0 ? folio.getArticles().get(articleIndex) : null;
    }

    /**
     * Only the folio is checked. The back stack manager is assumed to have been created alongside
     * it.
     */
    private void verifyInitialized() {
        if (_folio == null) {
            throw new IllegalStateException("Attempted to use NavigationController before setting the folio!");
        }
    }

    private static ArticleBoundary parseBoundary(String value) {
        // Matching ignores case. null means the fragment is to be parsed as a number.
        return value.equalsIgnoreCase("first")
                ? ArticleBoundary.FIRST
                : value.equalsIgnoreCase("last") ? ArticleBoundary.LAST : null;
    }

    /**
     * Package-private. A later setCurrentFolio call overwrites this manager.
     */
    void setBackStackManager(FolioBackStackManager backStackManager) {
        _backStackManager = backStackManager; 
    }
}
