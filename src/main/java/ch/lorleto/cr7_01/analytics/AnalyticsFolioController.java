/*
 * Tracks which folio, article and screen the reader is on and forwards changes to TrackerService.
 * Each article update sets the folio when it changes, then, for the focused article only, sends
 * article information when the stack index changes and a content view when the stack or screen
 * index changes. The remembered indices and folio id live in this singleton, so they persist
 * across calls until the folio changes or is removed.
 */
package ch.lorleto.cr7_01.analytics;

import ch.lorleto.cr7_01.foliomodel.LayoutType;
import ch.lorleto.cr7_01.folioview.controller.FolioViewUtils;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.vo.ArticleDescriptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsFolioController {
    private String _folioId;
    /**
     * -1 means nothing reported yet, so the first focused article always differs and gets
     * reported.
     */
    private int _previousStackIndex;
    private int _previousScreenIndex;

    @Inject FolioViewUtils _folioViewUtils;
    @Inject TrackerService _trackerService;

    @Inject
    public AnalyticsFolioController() {
        clearPreviousPosition();
        _folioId = null;
    }

    private void clearPreviousPosition() {
        _previousStackIndex = -1;
        _previousScreenIndex = -1;
    }

    /**
     * Screen number is the scroll offset divided by the page height for vertical layouts or the
     * width otherwise, rounded; a smoothscrolling article always reports 0.
     */
    private int getCurrentScreenID(Article currentArticle, ArticleDescriptor articleDescriptor, Folio folio) {
        double position = 0;

        if (!_folioViewUtils.isCurrentArticleSmoothscrolling(currentArticle)) {
            if (_folioViewUtils.getCurrentArticleLayoutPolicy(currentArticle, articleDescriptor) == LayoutType.VERTICAL) {
                // Example: offset 1600 with height 1024 gives 1.5625, which rounds to screen 2.
                position = (double) currentArticle.getScrollPosition().getPixelOffset() / _folioViewUtils.getCurrentFolioDimensions(folio).height;
            } else {
                position = (double) currentArticle.getScrollPosition().getPixelOffset() / _folioViewUtils.getCurrentFolioDimensions(folio).width;
            }
        }

        return (int)Math.round(position);
    }

    private void updateFolioInformation(Folio folio) {
        // Position resets and setFolio is sent only when the folio id changes, not on every update
        // of the same folio.
        if (_folioId == null || !_folioId.equals(folio.getId())) {
            clearPreviousPosition();
            _folioId = folio.getId();

            // A folio that is not free is reported as a single purchase.
            PurchaseType purchaseType = folio.isFree() ? PurchaseType.FREE : PurchaseType.SINGLE;
            _trackerService.setFolio(_folioId, folio.getFolioNumber(), purchaseType, folio.getSupportedOrientations());
        }
    }

    public void updateAnalyticsArticleInformation(Article article, ArticleDescriptor articleDescriptor, Folio folio) {
        if (folio == null) {
            // Without a folio argument the article's own folio is used.
            folio = article.getFolio();
        }
        updateFolioInformation(folio);

        int articleIndex = article.getIndex();

        // Updates for articles other than the focused one are ignored, so off-screen articles
        // never change the reported position.
        if (articleIndex == folio.getScrollPosition().getFocusIndex()) {
            int screenId = getCurrentScreenID(article, articleDescriptor, folio);

            if (_previousStackIndex != articleIndex) {
                _trackerService.setArticleInformation(
                        article.getTitle(),
                        article.isAdvertisement(),
                        articleIndex, _folioViewUtils.getCurrentArticleLayoutPolicy(article, articleDescriptor));
            }

            // Example: scrolling article 3 from screen 0 to 1 sends only a content view for screen
            // 1, while moving to article 4 also resends article information.
            if (_previousStackIndex != articleIndex || _previousScreenIndex != screenId) {
                _trackerService.trackFolioContentView(screenId);

                _previousScreenIndex = screenId;
                _previousStackIndex = articleIndex;
            }
        }
    }

    public void notifyOfRemovingFolio() {
        // On a configuration change the position is kept, so the re-created activity does not
        // report the same screen again.
        if (!_trackerService.isFolioActivityRecreatedDueToChangingConfiguration()) {
            clearPreviousPosition();
            _folioId = null;
        }
    }
}
