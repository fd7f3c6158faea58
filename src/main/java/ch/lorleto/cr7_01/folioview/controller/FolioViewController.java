/*
 * Builds and drives a horizontally paged folio display: a FolioView hosts a ScrollView2D in which
 * each article takes one folio-wide chunk. Nothing is laid out until the FolioView reports its
 * first size. That step creates the scroll view, scales it to fit, scrolls to the folio's focus
 * article and loads nearby article controllers. After that, user scrolling is written into the
 * folio's ScrollPosition, and the folio's change signals come back through
 * handleScrollPositionChange, which updates visibility, analytics and the set of loaded articles.
 * Activity pause, resume and destroy signals shrink, restore and unregister this loading, and
 * position changes are queued while the activity is paused.
 */
package ch.lorleto.cr7_01.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.analytics.AnalyticsFolioController;
import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.Dimension;
import ch.lorleto.cr7_01.foliomodel.LayoutType;
import ch.lorleto.cr7_01.folioview.FolioActivity;
import ch.lorleto.cr7_01.folioview.view.FolioView;
import ch.lorleto.cr7_01.folioview.view.ScrollView2D;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.ScrollPosition;
import ch.lorleto.cr7_01.signal.ChangeSignalMessage;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.collection.SignalingArrayList;
import ch.lorleto.cr7_01.utils.ActivityLifecycleService;
import ch.lorleto.cr7_01.utils.CollectionUtils;
import ch.lorleto.cr7_01.utils.DpsIterator;
import ch.lorleto.cr7_01.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;

/**
 * FolioViewController is responsible for maintaining a Folio view and associated automated behavior of articles within the folio.
 */
public class FolioViewController implements ScrollView2D.ScrollListener, ViewController {
    
    /**
     * Filled by the application graph in the constructor, so none of these may be used before that
     * inject call.
     */
    @Inject ViewFactory _viewFactory;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject SettingsService _settingsService;
    @Inject NavigationController _navController;
    @Inject AnalyticsFolioController _analyticsFolioController;
    @Inject ActivityLifecycleService _activityLifecycleService;
    
    public final static float SCALE_UP_FOLIOS_MAXIMUM_DEFAULT = 1f;
    /**
     * Per-side budget of article slots around the focus article while the activity is paused;
     * NUM_VERTICAL_CHUNKS_TO_LOAD is the budget otherwise.
     */
    public final static int NUM_VERTICAL_CHUNKS_TO_LOAD_PAUSED = 1;
    public final static int NUM_VERTICAL_CHUNKS_TO_LOAD = 2;
    
    private Folio _folio = null;
    /**
     * Loaded article controllers keyed by article index; it is replaced with a fresh array
     * whenever a new folio is set.
     */
    private SparseArray<ArticleViewController> _loadedArticleControllers = null;
    /**
     * Indices marked immediately visible by the last handleWindowChange, kept so the next call can
     * hide the ones that dropped out.
     */
    private HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();
    
    private Context _context = null;
    private ScrollView2D _scrollView = null;
    private FolioView _folioView = null;
    
    /**
     * Scale from folio content size to the on-screen scroll view, set in layoutFolioScrollView and
     * passed to each new article controller.
     */
    private float _folioScale = 1f;
    
    /**
     * Slots reserved on each side of the focus in updateContentLifecycleWindows; it switches
     * between the paused and normal constants.
     */
    private int _farWindowSize = NUM_VERTICAL_CHUNKS_TO_LOAD;
    private boolean _activityPaused = false;
    
    /**
     * Holds every change received while paused, replayed in order on resume.
     */
    private final ArrayList<ChangeSignalMessage<ScrollPosition>> _scrollChangesWhilePaused = new ArrayList<ChangeSignalMessage<ScrollPosition>>();
    
    

    /**
     * Package-private; the application context must be a MainApplication, because the cast below
     * fails otherwise.
     */
    FolioViewController(Folio folio, Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        
        
        _context = context;
        
        _folioView = _viewFactory.createFolioView(_context);
        // Building the views is deferred until the FolioView knows its size, because the scale and
        // scroll view dimensions depend on the parent's width and height.
        _folioView.setOnSizeChangedListener(new FolioView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h) {
                initializeViews(w,h);
            }
        });
        
        // On this first call _folio and _loadedArticleControllers are still null, so removeContent
        // only notifies analytics before the folio is attached.
        this.setFolio(folio);
    }
    
    
    
    //
    // create the scrollview and add the loaded articles to it
    //
    private void initializeViews(int viewWidth, int viewHeight) {
        // Only the first size change builds the view tree; later ones, such as after rotation, are
        // logged and otherwise ignored.
        if (_scrollView == null) {

            _scrollView = _viewFactory.createScrollView(_context);
            _scrollView.addScrollListener(this);
            _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.DISTANCE_HALF);
            _scrollView.setScalingEnabled(false);
            _scrollView.setDoubletapEnabled(false);
            
            _folioView.addView(_scrollView);
            // Order matters: layout fixes the scale that new article controllers receive, and
            // loading articles needs the scroll view that exists from here on.
            layoutFolioScrollView(viewWidth, viewHeight);
            scrollToCurrentPosition();
            updateContentLifecycleWindows(_folio.getScrollPosition());
            
            // Lifecycle handlers are registered only here, so pause and resume signals arriving
            // before the first layout are not observed.
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
            _activityLifecycleService.getActivityPostResumedSignal().add(_activityPostResumeHandler);
            
            updateAnalyticsFolioPosition();

        } else {
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rotation yuck: Reinitializing FolioViewController. This isn't officially supported and may cause problems.");
        }
    }

    
    
    //
    // sends information about the focus article within the folio to analytics tracker
    //
    private void updateAnalyticsFolioPosition() 
    {
        // Assumes the focus index is a valid position in the article list; get would throw
        // otherwise.
        int indexFocusArticle = _folio.getScrollPosition().getFocusIndex();
        Article focusArticle = _folio.getArticles().get(indexFocusArticle);
        _analyticsFolioController.updateAnalyticsArticleInformation(focusArticle, null, _folio);
    }
    
    
    
    //
    // adapt folio view scroll position upon a change in position indicated from the folio
    // (may simply be a sliding window change, but could be a focus change or just a scrollposition change)
    //
    private void handleScrollPositionChange(ChangeSignalMessage<ScrollPosition> cv)
    {
        
        // Each change received while paused is kept, and all are replayed in order on resume.
        if (_activityPaused) {
            // Buffering keeps the scroll view and loaded articles untouched while paused; the
            // resume handler replays the list.
            _scrollChangesWhilePaused.add(cv);
        }
        
        else {
            
            ScrollPosition oldScrollPosition = cv.getOldValue();
            ScrollPosition newScrollPosition = cv.getNewValue();
            
            // A change in the first or last visible index means the set of on-screen articles
            // moved, so visibility is recomputed.
            if (oldScrollPosition.getFirstIndex() != newScrollPosition.getFirstIndex() || 
                    oldScrollPosition.getLastIndex() != newScrollPosition.getLastIndex()) {
                handleWindowChange(newScrollPosition);
            }
            
            // Only a focus move re-plans which articles stay loaded; changes to the visible range
            // alone leave the loading windows as they are.
            if (oldScrollPosition.getFocusIndex() != newScrollPosition.getFocusIndex()) {
                updateAnalyticsFolioPosition();
                updateContentLifecycleWindows(newScrollPosition);
            }
            
            // Changes this controller sent from onScrollChanged come back here with this as sender
            // and are not scrolled again; any other sender forces the view to jump to the folio's
            // focus, stopping a running animation first.
            if (cv.getSender() != this) {
                _scrollView.finishAnimation();
                scrollToCurrentPosition();
            }
            
        }
    }
    
    
    
    //
    // set the new active folio
    // (we need to unload all the article controllers bound to the old folio, if there is one)
    //
    void setFolio(Folio folio) {
        if (folio == null) {
            throw new IllegalArgumentException("Folio must not be null.");
        }
        
        // Setting the same folio again is a no-op, so its listener is never registered twice.
        if (folio != _folio) {
            
            // Must run before _folio is reassigned, because it unsubscribes from the old folio's
            // signal and unloads controllers built for it.
            removeContent();
        
            _folio = folio;
            
            _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
            
            _loadedArticleControllers = new SparseArray<ArticleViewController>();
            
        }
    }

    
    
    private void layoutFolioScrollView(int parentWidth, int parentHeight) 
    {
        Dimension folioDimension = _folioViewUtils.getCurrentFolioDimensions(_folio);
        int folioContentWidth = folioDimension.width;
        int folioContentHeight = folioDimension.height;
        float scaleUpFoliosMaximum = getScaleUpFoliosMaximum();
        
        // Fits the folio inside the parent without distortion, capped by the scale-up limit. For
        // example, a 768x1024 folio in a 1536x2048 parent fits at 2 on both axes but is limited to
        // 1 by default, or to 2 if the setting allows 3.
        _folioScale = Math.min(Math.min((float) parentWidth / (float) folioDimension.width, (float) parentHeight / (float) folioDimension.height), scaleUpFoliosMaximum);
        _scrollView.setScalingFactor(_folioScale, _folioScale, null, true);
        
        // Rounding the scaled size, e.g. 768 * 1.3 = 998.4 gives 998, gives the view's pixel size,
        // which Gravity.CENTER centres in the FolioView.
        int folioScrollViewWidth = Math.round(((float) folioDimension.width * _folioScale)); 
        int folioScrollViewHeight = Math.round(((float) folioDimension.height * _folioScale));
        
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                folioScrollViewWidth, folioScrollViewHeight, Gravity.CENTER);
        _scrollView.setLayoutParams(layoutParams);
        
        // One horizontal chunk per article, each one folio wide in unscaled content units, with
        // snapping only between chunks.
        int horizontalChunkCount = _folio.getArticles().size();
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY,
                folioContentWidth, horizontalChunkCount, folioContentHeight, 1f);
        
    }
    
    
    private float getScaleUpFoliosMaximum()
    {
        // A missing setting falls back to 1, and values below 1 are raised to 1, e.g. 0.5 becomes
        // 1, so the setting can allow scaling up but never forces shrinking.
        Float scaleUpFolios = _settingsService.getFloat("ScaleUpFoliosMaximum");
        if (scaleUpFolios == null) {
            scaleUpFolios = SCALE_UP_FOLIOS_MAXIMUM_DEFAULT;
        }
        scaleUpFolios = Math.max(scaleUpFolios, 1f);
        return scaleUpFolios;
    }
    
    
    //
    // adjusts article controllers according to a change in the dimensions of the lifecycle window
    // (typically called in response to a scroll event, this method checks whether the contents of the article
    // viewcontroller need to be loaded/unloaded)
    //
    private void updateContentLifecycleWindows(ScrollPosition scrollPosition)
    {
        
        
        //
        // get a reference to the article list
        //
        SignalingArrayList<Article> articleList = _folio.getArticles();
        
        //
        // convert  loaded article controllers to a set for easier / faster access
        //
        Set<ArticleViewController> unusedViewControllers = CollectionUtils.sparseArrayToSet(_loadedArticleControllers);
        // Starts from every loaded controller; each one reused below is removed, and whatever is
        // left at the end gets unloaded.
        if (unusedViewControllers == null) {
            unusedViewControllers = new TreeSet<ArticleViewController>();
        }
        
        
        //
        // read information about the window currently requested by the folio
        //
        int focusIndex = scrollPosition.getFocusIndex();
        int firstVisibleIndex = scrollPosition.getFirstIndex();
        int lastVisibleIndex = scrollPosition.getLastIndex();

        
        //
        // create an iterator to cycle through articles starting with the focus article
        //
        int currentIndex = focusIndex;
        DpsIterator<Article> iterator = 
                new DpsIterator<Article>(articleList, currentIndex, focusIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST);
        
        boolean haveLoadedEnough = false;
        // Each side of the focus starts with _farWindowSize slots. A horizontal article can spend
        // several slots on its own pages, and the loop stops once both sides reach zero.
        int numUnreservedFoliosAboveFocus = _farWindowSize;
        int numUnreservedFoliosBelowFocus = _farWindowSize;
        
        boolean aboveFocus, below;
        int horizontalDistanceFromFocus = 0;
        
        Article nextArticle;
        ArticleViewController nextArticleViewController;
        
        while (iterator.hasNext())
        {
            currentIndex = iterator.getIndexOfNextItem();
            
            aboveFocus = (focusIndex < currentIndex);
            below = (focusIndex > currentIndex);
            
            // Distance grows as a side's slots run out: with a budget of 2 and no slots spent, the
            // first article above the focus gets 2 + 1 - 2 = 1 and the next gets 2 + 1 - 1 = 2.
            horizontalDistanceFromFocus = (currentIndex != focusIndex) ? (_farWindowSize + 1 - (aboveFocus ? numUnreservedFoliosAboveFocus : numUnreservedFoliosBelowFocus)) : 0;
            
            nextArticle = iterator.next();
            
            // The stop flag is checked only after next has already advanced, so exhausting both
            // budgets ends the loop on the following pass.
            if (haveLoadedEnough) {
                break;
            } 
            else {
                // skip articles on a side whose reserved slots are used up
                if ((!aboveFocus || (numUnreservedFoliosAboveFocus > 0)) &&
                        (!below || (numUnreservedFoliosBelowFocus > 0)))
                {
                    boolean visibleInViewport = ((currentIndex >= firstVisibleIndex) && (currentIndex <= lastVisibleIndex));
                    nextArticleViewController = _loadedArticleControllers.get(currentIndex);
                    // Missing controllers are created here, while existing ones are reused and
                    // taken off the unload list.
                    if (nextArticleViewController == null) {
                        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "LOADING ARTICLE (%d): %s", currentIndex, nextArticle.getId());
                        nextArticleViewController = addArticle(nextArticle, currentIndex, horizontalDistanceFromFocus, visibleInViewport);
                    }
                    else {
                        unusedViewControllers.remove(nextArticleViewController);
                    }
                    
                    nextArticleViewController.setDistanceFromFocusArticle(horizontalDistanceFromFocus, visibleInViewport);
                    
                    //
                    // reset any horizontally scrolled non-focus articles to their start position if we're losing focus
                    //
                    if (currentIndex != focusIndex) {
                        
                        // Non-focus articles are reset to default scale, and horizontal ones are
                        // parked at the page nearest the focus, so swiping back enters them at
                        // their adjoining edge.
                        nextArticleViewController.setArticleScaleToDefault();
                        
                        if ((currentIndex < focusIndex) && _folioViewUtils.getCurrentArticleLayoutPolicy(nextArticle, null) == LayoutType.HORIZONTAL) {
                            // if moving toward the left/lower index set position to last 
                            _navController.setArticlePosition(nextArticle.getId(), NavigationController.ArticleBoundary.LAST);
                        }
                        else if ((currentIndex > focusIndex) && _folioViewUtils.getCurrentArticleLayoutPolicy(nextArticle, null) == LayoutType.HORIZONTAL) {
                            // if moving toward the right/higher index set position to first 
                            _navController.setArticlePosition(nextArticle.getId(), NavigationController.ArticleBoundary.FIRST);
                        }
                    }
                    
                    
                    boolean isHorizontalLayout = _folioViewUtils.getCurrentArticleLayoutPolicy(nextArticle, null) == LayoutType.HORIZONTAL;
                    ScrollPosition nextArticleScrollPosition = nextArticle.getScrollPosition();
                    int focusIndexInArticle = nextArticleScrollPosition.getFocusIndex();
                    
                    int newFarWindowSize, newNearWindowSize;
                    
                    if (currentIndex == focusIndex) {
                        
                        if (isHorizontalLayout) {
                            
                            // For a horizontal focus article, pages after and before the focus
                            // page draw on each side's budget, keeping one slot in reserve.
                            // Example with a budget of 2, 10 pages and focus page 4: 5 pages
                            // remain above and 4 below, 1 is taken from each side, near is 1 * 2 +
                            // 1 = 3, and the far window then grows to 5, using the last slot on
                            // both sides.
                            int numRemainingPagesAbove = _folioViewUtils.getCurrentArticleNumberOfPages(nextArticle, null) - focusIndexInArticle - 1;
                            int newNumRemainingFoliosAbove = Math.min(numRemainingPagesAbove, Math.max(0, numUnreservedFoliosAboveFocus - 1));
                            numUnreservedFoliosAboveFocus -= newNumRemainingFoliosAbove;
                            
                            int numRemainingPagesBelow = focusIndexInArticle;
                            int newNumRemainingFoliosBelow = Math.min(numRemainingPagesBelow, Math.max(0, numUnreservedFoliosBelowFocus - 1));
                            numUnreservedFoliosBelowFocus -= newNumRemainingFoliosBelow;
                            
                            newNearWindowSize = (Math.max(newNumRemainingFoliosAbove, newNumRemainingFoliosBelow)) * 2 + 1;
                            newFarWindowSize = newNearWindowSize;
                            if (numUnreservedFoliosAboveFocus == 1 && (numRemainingPagesAbove > newNumRemainingFoliosAbove)) {
                                newFarWindowSize += 2;
                                numUnreservedFoliosAboveFocus--;
                            }
                            if (numUnreservedFoliosBelowFocus == 1 && (numRemainingPagesBelow > newNumRemainingFoliosBelow)) {
                                // The far window grows by 2 only once even when both sides have a
                                // leftover slot, but both slots are still consumed.
                                if (newFarWindowSize == newNearWindowSize) {
                                    newFarWindowSize += 2;
                                }
                                numUnreservedFoliosBelowFocus--;
                            }
                        }
                        
                        else {
                            // A focus article that is not horizontal reserves no slots from either
                            // side.
                            newNearWindowSize = 3;
                            newFarWindowSize = 5;
                        }
                        
                        nextArticleViewController.setNearAndFarWindowSize(newNearWindowSize, newFarWindowSize);
                    }
                    
                    else if (aboveFocus) {
                        
                        if (isHorizontalLayout) {
                            
                            int numRemainingPagesAbove = _folioViewUtils.getCurrentArticleNumberOfPages(nextArticle, null) - focusIndexInArticle - 1;
                            int newNumRemainingFoliosAbove = Math.min(numRemainingPagesAbove, Math.max(0, numUnreservedFoliosAboveFocus - 1));
                            numUnreservedFoliosAboveFocus -= newNumRemainingFoliosAbove;
                            
                            // Zero pages granted gives a near window of 0; a leftover last slot
                            // then adds 1 to the far window instead of 2.
                            newNearWindowSize = newNumRemainingFoliosAbove == 0 ? 0 : (2 * newNumRemainingFoliosAbove + 1);
                            newFarWindowSize = newNearWindowSize;
                            if (numUnreservedFoliosAboveFocus == 1 && (numRemainingPagesAbove > newNumRemainingFoliosAbove)) {
                                newFarWindowSize += newNearWindowSize == 0 ? 1 : 2;
                                numUnreservedFoliosAboveFocus--;
                            }
                        }
                        else {
                            // A non-horizontal neighbour takes one slot; it keeps a near window of
                            // 1 unless it used the last slot on that side, and its far window is
                            // always 1.
                            newNearWindowSize = numUnreservedFoliosAboveFocus == 1 ? 0 : 1;
                            numUnreservedFoliosAboveFocus--;
                            newFarWindowSize = 1;
                        }
                        nextArticleViewController.setNearAndFarWindowSize(newNearWindowSize, newFarWindowSize);
                    }
                    
                    else {
                        
                        if (isHorizontalLayout) {
                            
                            int numRemainingPagesBelow = focusIndexInArticle;
                            int newNumRemainingFoliosBelow = Math.min(numRemainingPagesBelow, Math.max(0, numUnreservedFoliosBelowFocus - 1));
                            numUnreservedFoliosBelowFocus -= newNumRemainingFoliosBelow;
                            
                            newNearWindowSize = newNumRemainingFoliosBelow == 0 ? 0 : (2 * newNumRemainingFoliosBelow + 1);
                            newFarWindowSize = newNearWindowSize;
                            if (numUnreservedFoliosBelowFocus == 1 && (numRemainingPagesBelow > newNumRemainingFoliosBelow)) {
                                newFarWindowSize += newNearWindowSize == 0 ? 1 : 2;
                                numUnreservedFoliosBelowFocus--;
                            }
                        }
                        else {
                            newNearWindowSize = numUnreservedFoliosBelowFocus == 1 ? 0 : 1;
                            numUnreservedFoliosBelowFocus--;
                            newFarWindowSize = 1;
                        }
                        
                        nextArticleViewController.setNearAndFarWindowSize(newNearWindowSize, newFarWindowSize);
                    }
                }
                
                // Checked after every article, including skipped ones, so the loop ends as soon as
                // both sides are spent.
                if ((numUnreservedFoliosAboveFocus == 0) && (numUnreservedFoliosBelowFocus == 0)) {
                    haveLoadedEnough = true;
                }
            } 
        }
        
        //
        // unload any articles that no longer require it
        //
        for (ArticleViewController oldController : unusedViewControllers) {
            // Passing true also removes the controller from the index map, so later lookups load
            // it again if needed.
            removeArticle(oldController, true);
        }
        
    }
    
    
    
    //
    // called in response to a destination change from the folio
    // (updates lifecycle windows according to the designated destination)
    //
    private void handleWindowChange(ScrollPosition scrollPosition) 
    {
        // The old set is consumed in place: indices still visible are removed from it, so it ends
        // up holding only the ones that dropped out.
        HashSet<Integer> oldVisibleWindowSet = _lastVisibleWindowSet;
        _lastVisibleWindowSet = new HashSet<Integer>();
        
        ArticleViewController viewController;
        
        for (int i = scrollPosition.getFirstIndex(); i <= scrollPosition.getLastIndex(); i++) {
            viewController = _loadedArticleControllers.get(i);
            if (viewController == null) {
                Article article = _folio.getArticles().get(i);
                // Unlike updateContentLifecycleWindows, distance here is simply the index gap to
                // the focus, e.g. focus 3 and index 5 give 2.
                viewController = addArticle(article, i, Math.abs(scrollPosition.getFocusIndex() - i), true);
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "LOADING ARTICLE (%d): %s", i, article.getId());
            }
            // Every index in the new range is marked visible, including controllers just created.
            viewController.setImmediateVisibility(true);
            oldVisibleWindowSet.remove(i);
            _lastVisibleWindowSet.add(i);
        }
        
        for (Integer i : oldVisibleWindowSet) {
            viewController = _loadedArticleControllers.get(i);
            // Controllers for dropped indices may already have been unloaded, so missing entries
            // are skipped.
            if (viewController != null) {
                viewController.setImmediateVisibility(false);
            }
        }
        
    }

    
    
    //
    // update the scroll position when user scrolls the ScrollView2D
    //
    @Override
    public void onScrollChanged(View scrollView, int x, int y, int oldX, int oldY) 
    {

        // keep the focus index from the model and only move it once the
        // viewport has left the focus article on one side
        int LeftIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        int RightIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
        int focusIndex = _folio.getScrollPosition().getFocusIndex();
        if((LeftIndex >= focusIndex)&&(RightIndex > focusIndex)) {
            focusIndex = LeftIndex;
        } else if((LeftIndex < focusIndex)&&(RightIndex <= focusIndex)) {
            focusIndex = RightIndex;
        }
        ScrollPosition newScrollPosition = new ScrollPosition(x, LeftIndex, RightIndex, focusIndex);
        
        //
        // update the scroll position value on the folio model
        //
        _folio.setScrollPosition(newScrollPosition, this, false);
        
    }
        
    
    
    //
    // returns the top-level view for this viewController
    //
    @Override
    public View getView() {
        return _folioView;
    }
    
    
    
    //
    // remove all content that is currently loaded in the viewController
    //
    public void removeContent() {
        if (_folio != null) {
            // Unsubscribing first stops the old folio's position changes from reaching this
            // controller once its content is gone.
            _folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
            _folio = null;
        }
        
        if (_loadedArticleControllers != null) {
            for (int i = 0; i < _loadedArticleControllers.size(); i++) {
                ArticleViewController controller = _loadedArticleControllers.valueAt(i);
                // Passes false because removing entries from the map while walking it by position
                // would shift valueAt; clear() empties it after the loop instead.
                removeArticle(controller, false);
            }
            _loadedArticleControllers.clear();
        }
        _analyticsFolioController.notifyOfRemovingFolio();
    }
    
    
    
    //
    // remove an old viewController from the scrollview and request content destruction
    //
    private void removeArticle(ArticleViewController controller, boolean removeFromCacheMap) 
    {
        // Detaches the view before asking the controller to drop its content.
        _scrollView.removeView(controller.getView());
        controller.removeContent();
        if (removeFromCacheMap) {
            // Uses the controller's own index as the key, the one addArticle stored it under.
            _loadedArticleControllers.remove(controller.getIndex());
        }
    }
    
    
    
    //
    // adds an article to the scrollview contents
    //
    private ArticleViewController addArticle(Article article, int index, int distanceFromFocus, boolean visibleToUser) 
    {
        ArticleViewController nextController = _controllerFactory.createArticleController(article, index, _context, distanceFromFocus, visibleToUser, _folioScale);
        // Registering before adding the view keeps the map and the scroll view's children in step.
        _loadedArticleControllers.put(index, nextController);
        
        Dimension folioDimension = _folioViewUtils.getCurrentFolioDimensions(_folio);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(folioDimension.width, folioDimension.height);
        // Places the article in its own chunk in unscaled content coordinates, e.g. a 768-wide
        // folio at index 3 gets a left margin of 2304.
        layoutParams.leftMargin = folioDimension.width * index;
        _scrollView.addView(nextController.getView(), layoutParams);
        
        return nextController;
    }
    
    
    
    //
    // update the scrollview's current position to match the values set on the folio object
    //
    private void scrollToCurrentPosition() {
        
        Dimension folioDimension = _folioViewUtils.getCurrentFolioDimensions(_folio);
        int currentVerticalPosition = 0;
        int focusIndex = _folio.getScrollPosition().getFocusIndex();

        
        // Scrolls horizontally to the start of the focus chunk, e.g. width 768 and focus 2 give
        // 1536, always at the top.
        _scrollView.scrollToScaledPosition((folioDimension.width * focusIndex), currentVerticalPosition);
        
    }
    
    
    
    /**
     * Held in a field so the same instance can be added in setFolio and removed in removeContent.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler =
            new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> cv) {
            handleScrollPositionChange(cv);
        }
    };
    
    
    //
    // forces the activity to load less content when paused
    //
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        
        @Override
        public void onDispatch(Activity object) {
            if (object instanceof FolioActivity && _folio != null) {
                _activityPaused = true;
                // When the activity is finishing it is only flagged as paused; otherwise loading
                // shrinks to one slot per side at once.
                if (!object.isFinishing()) {
                    _farWindowSize = NUM_VERTICAL_CHUNKS_TO_LOAD_PAUSED;
                    updateContentLifecycleWindows(_folio.getScrollPosition());
                }
            }
        }
    };
    
    
    //
    // removes all signals when activity is destroyed
    //
    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {

        @Override
        public void onDispatch(Activity object) {
            if (object instanceof FolioActivity) {
                // Unregisters all three lifecycle handlers, including this one, so the destroyed
                // activity no longer drives this controller.
                _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
                _activityLifecycleService.getActivityDestroyedSignal().remove(_activityDestroyedHandler);
                _activityLifecycleService.getActivityPostResumedSignal().remove(_activityPostResumeHandler);
            }
        }
    };
    
    
    //
    // loads more content when the activity is unpaused
    //
    private final Signal.Handler<Activity> _activityPostResumeHandler = new Signal.Handler<Activity>() {

        @Override
        public void onDispatch(Activity object) {
            if (object instanceof FolioActivity && _folio != null) {
                // The flag must be cleared before the replay, or each replayed change would be
                // buffered again into the list being iterated.
                _activityPaused = false;
                _farWindowSize = NUM_VERTICAL_CHUNKS_TO_LOAD;
                for (ChangeSignalMessage<ScrollPosition> change : _scrollChangesWhilePaused) {
                    handleScrollPositionChange(change);
                }
                _scrollChangesWhilePaused.clear();
                // Replay may leave windows planned with an older position, so loading is
                // recomputed once more from the current position with the full budget.
                updateContentLifecycleWindows(_folio.getScrollPosition());
            }
        }
    };
    
}
