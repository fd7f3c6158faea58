/*
 * Manages the scrollable view of one article. It builds a ScrollView2D sized from the article's
 * tiles, creates tile asset views and overlay views on demand, and drives their lifecycle (focus,
 * in view, near, far, exit far, immediate screen enter and exit) from the article's
 * ScrollPosition. Scroll events from the view pass through onScrollChanged into
 * Article.setScrollPosition. The article's change signal then returns to _positionChangedHandler,
 * which reloads the tile window and, when another sender made the change, scrolls the view to
 * match. Loaded tiles are keyed by index, asset views by tile, and overlays carry a reference
 * count, so an overlay placed several times is removed only when its last placement is released.
 * Loading waits for the first layout, and removeContent detaches the signal handler.
 */
package ch.lorleto.cr7_01.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.analytics.AnalyticsFolioController;
import ch.lorleto.cr7_01.content.ContentFactory;
import ch.lorleto.cr7_01.content.CrossfadeView;
import ch.lorleto.cr7_01.content.IContent;
import ch.lorleto.cr7_01.content.IPlayableContent;
import ch.lorleto.cr7_01.content.LoadSubPriority;
import ch.lorleto.cr7_01.content.MediaPlaybackManager;
import ch.lorleto.cr7_01.content.OnImmediateScreenChangeListener;
import ch.lorleto.cr7_01.content.overlays.IOverlayDataStore;
import ch.lorleto.cr7_01.content.overlays.OverlayFactory;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.Dimension;
import ch.lorleto.cr7_01.foliomodel.LayoutType;
import ch.lorleto.cr7_01.foliomodel.Overlay;
import ch.lorleto.cr7_01.foliomodel.Tile;
import ch.lorleto.cr7_01.folioview.view.ScrollView2D;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Orientation;
import ch.lorleto.cr7_01.model.ScrollPosition;
import ch.lorleto.cr7_01.model.vo.ArticleDescriptor;
import ch.lorleto.cr7_01.signal.ChangeSignalMessage;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.utils.CollectionUtils;
import ch.lorleto.cr7_01.utils.DpsIterator;
import ch.lorleto.cr7_01.utils.factories.ViewFactory;

import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Handles Tile and Overlay presentation, Asset loading and scroll/snapping behavior
 * for one Article.
 */
public class ArticleContentViewController implements ScrollView2D.ScrollListener, ViewController, IOverlayDataStore {

	/**
	 * Pairs an overlay's content with the number of placements holding it. The count starts at 1
	 * because createAndPlaceOverlay builds a ContentRef only on the first placement;
	 * removeAndUnloadOverlay removes the view once the count drops below 1.
	 */
	private final static class ContentRef {
		public final IContent content;
		public int refCount;
		
		ContentRef(IContent content) {
			this.content = content;
			this.refCount = 1;
		}
	}
	
	/**
	 * Filled by the application graph inside the constructor; they stay null until that inject
	 * call runs, so nothing in the constructor may use them earlier.
	 */
	@Inject ViewFactory _viewFactory;
	@Inject ContentFactory _contentFactory;
	@Inject OverlayFactory _overlayFactory;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject AnalyticsFolioController _analyticsFolioController;
	@Inject MediaPlaybackManager _mediaManager;
	
	private Context _context = null;
	private ScrollView2D _scrollView = null;
	
	private final Article _article;
	/**
	 * While non-null, tile lists, dimensions and layout come from this descriptor, and tiles are
	 * placed without overlays. updateContent sets it to null to switch to the live article model.
	 */
	private ArticleDescriptor _cachedArticle = null;
	/**
	 * Filled lazily by getArticleTiles; null means the list is fetched again on next access.
	 */
	private List<Tile> _articleTiles;
	private boolean _articleIsSmoothscrolling;
	
	/**
	 * Keyed by Tile.index. createAndPlaceTile, setImmediateVisibility and handleWindowChange test
	 * for an entry here to decide whether a tile still has to be created.
	 */
	private final SparseArray<Tile> _loadedTiles;
	private final Map<Tile, CrossfadeView> _assetViews;
	private final Map<Overlay, ContentRef> _overlayViews;
	/**
	 * Cleared at the start of each loadNeededContent pass. An overlay shared by several tiles then
	 * gets a lifecycle call only from the first tile that reaches it in that pass.
	 */
	private final Set<Overlay> _previouslyLoadedOverlays;
	/**
	 * Tile indices recorded as visible by the previous handleWindowChange, used to find the tiles
	 * that have left the screen.
	 */
	private final HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();
	
	/**
	 * Zero means this is the focused article. It decides onFocus and onUnfocus calls and feeds the
	 * load priorities.
	 */
	private int _distanceFromFocusArticle = Integer.MAX_VALUE;
	/**
	 * Window sizes are full widths, so a size n reaches tiles up to (n-1)/2 steps from the window
	 * on each side; for example, 5 reaches 2 steps. A size of 0 disables that band.
	 */
	private int _nearTilesWindow = 0;
	private int _farTilesWindow = 0;
	private boolean _visibleToUser = false;
	/**
	 * Consumed with getAndSet(false) in the layout listener, so the initial scroll and load run on
	 * the first layout only.
	 */
	private AtomicBoolean _needsContentUpdateOnLayout = new AtomicBoolean(true);
	
	/**
	 * Called for every change of the article's scroll position, including changes this controller
	 * posts itself.
	 */
	private Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> msg) {
			ScrollPosition oldScrollPosition = msg.getOldValue();
			ScrollPosition newScrollPosition = msg.getNewValue();

			// Visible tiles get their immediate enter and exit calls whenever the index window
			// moves, independent of the loading rule below.
			if(!oldScrollPosition.equalsIntervalIndexWindow(newScrollPosition)) {
				handleWindowChange(oldScrollPosition, newScrollPosition);
			}

			// Smooth scrolling articles reload on window changes, snapping articles on focus index changes
			boolean loadNeededContent = (_articleIsSmoothscrolling && !oldScrollPosition.equalsIntervalIndexWindow(newScrollPosition)) ||
					(!_articleIsSmoothscrolling && oldScrollPosition.getFocusIndex() != newScrollPosition.getFocusIndex());
			
			if(loadNeededContent) {
				// Update analytics data with new information
				_analyticsFolioController.updateAnalyticsArticleInformation(_article, _cachedArticle, null);
				loadNeededContent(newScrollPosition);
			}
			// onScrollChanged and updateArticlePosition pass this controller as sender, and the
			// view already shows those positions. Only changes from other senders stop the running
			// animation and move the view, which keeps the view and the model from driving each
			// other in a loop.
			if(msg.getSender() != ArticleContentViewController.this) {
				_scrollView.finishAnimation();
				scrollToCurrentPosition(true);
			}
		}
	};
	
	private Map<Overlay, Object> _overlayDataStore = new HashMap<Overlay, Object>();
	
	/**
	 * Throws IllegalArgumentException for a null article or context. The application context must
	 * be a MainApplication. Injection must come before the first use of _folioViewUtils, and the
	 * maps must exist before any tile is placed.
	 */
	public ArticleContentViewController(Article article, ArticleDescriptor cachedArticle, Context context, 
			int distanceFromFocusArticle, boolean visibleToUser, float scalingFactor) {
		
		if(article == null || context == null) {
			throw new IllegalArgumentException("Article and Context must not be null");
		}
		
		((MainApplication)context.getApplicationContext())
			.getApplicationGraph()
			.inject(this);
		
		_article = article;
		_cachedArticle = cachedArticle;
		_articleIsSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_article);
		_context = context;
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visibleToUser;
		
		_loadedTiles = new SparseArray<Tile>();
		_assetViews = new HashMap<Tile, CrossfadeView>();
		_overlayViews = new HashMap<Overlay, ContentRef>();
		_previouslyLoadedOverlays = new HashSet<Overlay>();
		
		initContentViews(scalingFactor);
		addSignalHandlers();
		setImmediateVisibility(visibleToUser);
	}
	
	/**
	 * The same scaling factor is applied to both axes before the scroll dimensions are set.
	 */
	private void initContentViews(float scalingFactor) {
		_scrollView = _viewFactory.createScrollView(_context);
		_scrollView.addScrollListener(this);
		
		_scrollView.setScalingFactor(scalingFactor, scalingFactor, null, true);
		
		setScrollDimensionsAndScrollBehavior();
		
		// Content setup and the initial scrolling are deferred until the first layout has finished.
		_scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// On the first layout the view scrolls to the stored position and the window is
				// loaded. The forced focus pass then repeats the focus and visibility calls even
				// though the distance and visibility values have not changed.
				if(_needsContentUpdateOnLayout.getAndSet(false)) {
					scrollToCurrentPosition(true);
					loadNeededContent(_article.getScrollPosition());
					setDistanceFromFocusArticle(_distanceFromFocusArticle, _visibleToUser, true);
				}
			}
		});
	}

	/**
	 * Switches from the cached descriptor to the live tile list once the manifest is loaded.
	 * Loaded tiles are carried over only if the tile counts match and each loaded tile maps, at
	 * its old list position, to a compatible new tile. Its asset view is then re-keyed to the new
	 * tile, and overlays are added afterwards. Example: 4 old tiles and 4 new, with tiles 1 and 2
	 * loaded and compatible, keeps both views and adds their overlays. With 5 new tiles,
	 * everything is unloaded instead. Both branches fall through to the reload at the end.
	 */
	void updateContent() {

		if (!_article.isArticleManifestLoaded() || _cachedArticle == null) {
			DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, "CachedArticles: updateContent without loaded manifest or cached article is null?!?");
		} else {
			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "CachedArticles: updateContent for %s", _article.getId());
			// Cleared before fetching new tiles, so every later getCurrentArticle* call in this
			// controller reads the live model.
			_cachedArticle = null;
			boolean updatePossible = false;
			_articleIsSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_article);
			List<Tile> newTiles = _folioViewUtils.getCurrentArticleTiles(_article, null);
			
			if ((_articleTiles != null) && (newTiles != null) && (_articleTiles.size() == newTiles.size())) {
				updatePossible = true;
			} else {
				// tile counts differ, so the loaded tiles cannot be carried over
				updatePossible = false;
			}
			
			if (updatePossible) {
				final int loadedTileCount = _loadedTiles.size();
				for (int i = 0; i < loadedTileCount; i++) {
					Tile oldTile = _loadedTiles.valueAt(i);
					Tile newTile = null;
					
					// indexOf relies on Tile equality and returns -1 when the old tile is not in
					// the list, which ends the carry-over.
					int j = _articleTiles.indexOf(oldTile);
					
					updatePossible = j>= 0 && j < newTiles.size();

					if (updatePossible) {
						newTile = newTiles.get(j); 
						updatePossible = tilesAreCompatible(newTile, oldTile);
						
						if (updatePossible) {
							//replace the old tile in loadedTiles
							_loadedTiles.setValueAt(i, newTile);
						}
					}
					
					if (updatePossible) {
						// replace view with a view from the new tile
						IContent cf = _assetViews.get(oldTile);
						_assetViews.remove(oldTile);
						
						if (cf != null) {
							if(newTile != null && cf instanceof CrossfadeView) {
								_assetViews.put(newTile, (CrossfadeView)cf);
							}else{
								cf.getLifecycleDelegate().onExitFar();
							}
						}
					} else {
						// Stops at the first tile that cannot be carried over. Any re-keying
						// already done is discarded by the disposal branch below, because it
						// clears _assetViews.
						break;
					}
				}
			}
			
			if (updatePossible) {
				
				_articleTiles = newTiles;
				
				// Overlays were skipped while the cached descriptor was in use. They are placed
				// now for every carried-over tile; overlays that already exist only get their
				// reference count raised.
				for (int i = 0; i < _loadedTiles.size(); i++) {
					createAndPlaceTileOverlays(_loadedTiles.valueAt(i));
				}
				
			} else {
				// unloadAndRemoveAllTiles sends exit-far and removes views. Clearing _overlayViews
				// then drops any overlay references still counted, and the null tile list forces a
				// fresh fetch.
				DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Disposing cached article model because of incompatible tiles");
				_articleTiles = null;
				unloadAndRemoveAllTiles();
				_assetViews.clear();
				_overlayViews.clear();
			}
		}
		
		// Reloads here only after setNearAndFarWindowSize has set a far window.
		if(_farTilesWindow > 0) {
			loadNeededContent(_article.getScrollPosition());
		}
	}
	
	private void addSignalHandlers() {
		_article.getScrollPositionChangedSignal().add(_positionChangedHandler);
	}
	
	private void removeSignalHandlers() {
		_article.getScrollPositionChangedSignal().remove(_positionChangedHandler);
	}

	void setDistanceFromFocusArticle(int distance, boolean visible) {
		setDistanceFromFocusArticle(distance, visible, false);
	}
	
	/**
	 * Leaving focus (old distance 0, new non-zero) sends onUnfocus to every tile asset and overlay
	 * and clears the overlay data store. Reaching distance 0 sends onFocus. For example, 0 to 1
	 * unfocuses, and 2 to 0 focuses. With forceUpdate at distance 0, onFocus is sent again. The
	 * visibility update always runs afterwards and is forced when forceUpdate is set.
	 */
	private void setDistanceFromFocusArticle(int distance, boolean visible, boolean forceUpdate) {
		if(distance != _distanceFromFocusArticle || forceUpdate) {
			boolean wasInFocus = _distanceFromFocusArticle == 0;
			
			if(wasInFocus && distance != 0) {
				for(Tile t : getArticleTiles()) {
					IContent cf = _assetViews.get(t);
					if(cf != null) {
						cf.getLifecycleDelegate().onUnfocus();
					}

					for(Overlay o : t.overlays) {
						ContentRef ref = _overlayViews.get(o);
						if(ref != null && ref.content != null) {
							ref.content.getLifecycleDelegate().onUnfocus();
						}
					}
				}				
				// Overlay state saved through storeDataForOverlay is kept only while this article
				// has focus.
				_overlayDataStore.clear();
			}
			
			_distanceFromFocusArticle = distance;
			
			if(_distanceFromFocusArticle == 0) {
				for(Tile t : getArticleTiles()) {
					IContent cf = _assetViews.get(t);
					if(cf != null) {
						cf.getLifecycleDelegate().onFocus();
					}

					for(Overlay o : t.overlays) {
						ContentRef ref = _overlayViews.get(o);
						if(ref != null && ref.content != null) {
							ref.content.getLifecycleDelegate().onFocus();
						}
					}
				}
			}
		}
		setImmediateVisibility(visible, forceUpdate);
	}
	
	/**
	 * Changing either size reloads the window at once, with the new radii.
	 */
	void setNearAndFarWindowSize(int nearWindow, int farWindow) {
		if(nearWindow != _nearTilesWindow || farWindow != _farTilesWindow) {

			DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d): %d NEAR, %d FAR", 
					_article.getId(), _article.getIndex(), nearWindow, farWindow); 
			
			_nearTilesWindow = nearWindow;
			_farTilesWindow = farWindow;
			loadNeededContent(_article.getScrollPosition());
		}
	}
	

	void setImmediateVisibility(boolean visible) {
		setImmediateVisibility(visible, false);
	}
	
	/**
	 * Walks the current first to last index, bounded by the tile count. Becoming visible creates
	 * any missing tile (with overlays unless the cached descriptor is in use) and sends immediate
	 * enter. Becoming hidden sends immediate exit, and only to tiles that are loaded.
	 */
	private void setImmediateVisibility(boolean visible, boolean forceUpdate) {
		if(_visibleToUser != visible || forceUpdate)
		{
			_visibleToUser = visible;
			ScrollPosition scrollPosition = _article.getScrollPosition();
			int startIndex = scrollPosition.getFirstIndex();
			int endIndex = scrollPosition.getLastIndex();
			List<Tile> allTiles = getArticleTiles();
	
			if(_visibleToUser) {
				for(int i = startIndex; i<= endIndex && i < allTiles.size(); i++) {
	
					final Tile t = allTiles.get(i);
				
					// See if we need to load the content here.  Likely only during resume/topology change
		   			if(_loadedTiles.get(i) == null) {
		   				createAndPlaceTile(t, _cachedArticle == null);
	   				}
									
	   				tileImmediateScreenEnter(t);
					}
			}
			else {
				for(int i = startIndex; i<= endIndex && i < allTiles.size(); i++) {
	
					final Tile t = allTiles.get(i);
					if(_loadedTiles.get(i) != null) {
						tileImmediateScreenExit(t);
					}
				}
			}
		}
	}
	
	/**
	 * After this call the article no longer notifies this controller, and no tile views remain in
	 * the scroll view.
	 */
	public void removeContent() {
		unloadAndRemoveAllTiles();
		removeSignalHandlers();
	}


	public void setContentScaleToDefault() {
		if(_scrollView != null) {
			_scrollView.setScaleToDefault();
		}
	}
	
	
	List<Tile> getArticleTiles() {
		if(_articleTiles == null) {
			_articleTiles = _folioViewUtils.getCurrentArticleTiles(_article, _cachedArticle);
		}
		return _articleTiles;
	}
	
	/**
	 * Sums tile extents along the layout axis and sets snap values capped by the tile count.
	 * Example: horizontal, content 1024x768, three tiles 1024 wide gives width 3072, horizontal
	 * snap min(3072/1024, 3) = 3, vertical snap 1. Vertical, 768 high with two tiles 1536 high
	 * gives height 3072, vertical snap min(4, 2) = 2.
	 */
	private void setScrollDimensionsAndScrollBehavior() {
		Dimension contentSize = _folioViewUtils.getCurrentArticleDimensions(_article, _cachedArticle);
		LayoutType layoutType = _folioViewUtils.getCurrentArticleLayoutPolicy(_article, _cachedArticle);
		List<Tile> articleTiles = getArticleTiles();
		
		int totalScrollableWidth = 0;
		int totalScrollableHeight = 0;
		int dimWidth = 1;
		int dimHeight = 1;
		
		if(layoutType == LayoutType.HORIZONTAL) {
			totalScrollableHeight = contentSize.height;

			for(Tile t : articleTiles) {
				totalScrollableWidth += t.bounds.width();
			}
			dimWidth = articleTiles.size();
			dimHeight = 1;
		} else {
			totalScrollableWidth = contentSize.width;

			for(Tile t : articleTiles) {
				totalScrollableHeight += t.bounds.height();
			}
			dimWidth = 1;
			dimHeight = articleTiles.size();
			
			_scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.DISTANCE_HALF);
		}
		
		float horizontalSnapValue = Math.min((float)totalScrollableWidth/(float)contentSize.width, dimWidth);
		float verticalSnapValue = Math.min((float)totalScrollableHeight/(float)contentSize.height, dimHeight);
		
		// Snap along the layout direction unless the article scrolls smoothly
		ScrollView2D.SnappingType snappingType = ScrollView2D.SnappingType.NONE;
		
		if(!_articleIsSmoothscrolling) {
			if(layoutType == LayoutType.HORIZONTAL) {
				snappingType = ScrollView2D.SnappingType.HORIZONTAL_ONLY;
			}
			else {
				snappingType = ScrollView2D.SnappingType.VERTICAL_ONLY;
			}
		}
		
		_scrollView.setDimensionsOfScrollableContent(snappingType, contentSize.width, horizontalSnapValue, contentSize.height, verticalSnapValue);
		_scrollView.setVerticalScrollBarEnabled(true);
		_scrollView.setHorizontalScrollBarEnabled(false);
	}

	
	/**
	 * Recomputes the focus index first, then moves the view along the layout axis only. Both
	 * branches issue the same scrollToScaledPosition call; the flag only chooses between calling
	 * it now and posting it to the view's queue.
	 */
	private void scrollToCurrentPosition(boolean shouldAnimate) {
				
		updateArticlePosition();
		
		int offset = _article.getScrollPosition().getPixelOffset();
		LayoutType layoutType = _folioViewUtils.getCurrentArticleLayoutPolicy(_article, _cachedArticle);
		boolean isHorizontal = layoutType == LayoutType.HORIZONTAL;
		
		final int scrollX = isHorizontal ? offset : 0;
		final int scrollY = isHorizontal ? 0 : offset;
		
		if(shouldAnimate) {
			_scrollView.scrollToScaledPosition(scrollX, scrollY);
		} else {
			// Deferred to the view's message queue
			_scrollView.post(new Runnable() {
				@Override
				public void run() {
					_scrollView.scrollToScaledPosition(scrollX, scrollY);
				}
			});
		}
			
	}

	/**
	 * Derives the focus tile from the pixel offset and one folio page per tile. Smooth-scrolling
	 * articles round up past half a page. Example: page 768 and offset 1200 give 1200/768 = 1 with
	 * remainder 432 > 384, so 2 when smooth and 1 when snapping. The result is clamped to the last
	 * tile. The window is widened to include it, and the update is posted with this controller as
	 * sender.
	 */
	private void updateArticlePosition() {

		final ScrollPosition sp = _article.getScrollPosition();
		final int pixelOffset = sp.getPixelOffset();
		final Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_article.getFolio());
		final LayoutType layoutType = _folioViewUtils.getCurrentArticleLayoutPolicy(_article, _cachedArticle);
		
		final boolean isHorizontal = layoutType == LayoutType.HORIZONTAL;

		int pxOffsetPerTile = isHorizontal ? folioDimensions.width : folioDimensions.height; 
		int focusIndex = (pixelOffset/pxOffsetPerTile) + ((_articleIsSmoothscrolling && (pixelOffset % pxOffsetPerTile) > (pxOffsetPerTile/2)) ? 1 : 0);
		
		// Clamp to number of tiles available
		focusIndex = Math.min(focusIndex, _folioViewUtils.getCurrentArticleTiles(_article, _cachedArticle).size() - 1);
		
		if(sp.getFocusIndex() != focusIndex) {
			_article.setScrollPosition(
					new ScrollPosition(pixelOffset, 
					Math.min(sp.getFirstIndex(), focusIndex),
					Math.max(sp.getLastIndex(), focusIndex),
					focusIndex), this, false);
		}
	}


	/**
	 * Reads the first and last chunk indices at the viewport edges along the layout axis. For
	 * vertical layouts, l is reused to carry the vertical pixel offset.
	 */
	@Override
	public void onScrollChanged(View v, int l, int t, int oldl, int oldt) {
		int firstIndex, lastIndex;
		final LayoutType layoutType = _folioViewUtils.getCurrentArticleLayoutPolicy(_article, _cachedArticle);
		final boolean isHorizontal = layoutType == LayoutType.HORIZONTAL;
		int focusIndex;
		if(isHorizontal) {
			firstIndex = ((ScrollView2D)v).getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
			lastIndex = ((ScrollView2D)v).getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
		} else {
			firstIndex = ((ScrollView2D)v).getChunkIndex(ScrollView2D.ViewportRegion.TOP);
			lastIndex = ((ScrollView2D)v).getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
			l=t;
		}

		// Re-calc focus index here so we can tap into smooth scrolling
		{
			focusIndex = _article.getScrollPosition().getFocusIndex();
			// The focus follows the window only when the window has moved wholly to one side of
			// it. Example: focus 2 with window 3..4 becomes 3, and window 0..1 becomes 1. A window
			// still spanning 2, such as 1..3, keeps focus 2.
			if( (firstIndex >= focusIndex) && (lastIndex > focusIndex) ) {
				focusIndex = firstIndex;
			} else if( (firstIndex < focusIndex) && (lastIndex <= focusIndex) ) {
				focusIndex = lastIndex;
			}
		}
		
		_article.setScrollPosition(new ScrollPosition(l, firstIndex, lastIndex, focusIndex), this, false);
	}
	
	/**
	 * Window bounds are read from the article's current scroll position. Snapping articles use the
	 * focus tile alone, and smooth ones use first to last. Tiles are visited from the window
	 * outward. Live tiles get in-view at distance 0 when visible, near within the near radius, and
	 * far within the far radius; cached tiles get only far assets. The walk stops at the first
	 * tile beyond every radius. Example: near 3 and far 7 give radii 1 and 3, so from focus 5,
	 * tiles 4 and 6 are near and tiles 2, 3, 7 and 8 are far.
	 */
	private synchronized void loadNeededContent(ScrollPosition scrollPosition) {
		
		List<Tile> allTiles = new ArrayList<Tile>(getArticleTiles());
		
		// With a cached article only the tile assets are placed, without overlays
		boolean usingCachedItems = _cachedArticle != null;
				
		// Loaded tiles that are not reached by the window below get unloaded
		final Set<Tile> shouldBeLoadedSet = CollectionUtils.sparseArrayToSet(_loadedTiles);
		_previouslyLoadedOverlays.clear();

		int startIndex;
		int endIndex;
		if(_articleIsSmoothscrolling) {
			startIndex = _article.getScrollPosition().getFirstIndex();
			endIndex = _article.getScrollPosition().getLastIndex();
		}
		else {
			startIndex = _article.getScrollPosition().getFocusIndex();
			endIndex = startIndex;
		}

		DpsIterator<Tile> windowItr = 
				new DpsIterator<Tile>(allTiles, startIndex, endIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST);
		
		while(windowItr.hasNext()) {
			
			int distance = windowItr.getDistanceOfNextItem();
			Tile t = windowItr.next();
			
			if(usingCachedItems) {
				if(_farTilesWindow > 0 && distance <= (_farTilesWindow - 1)/2) {
					createAndPlaceTile(t, false);
					forceTileFar(t, distance);
					shouldBeLoadedSet.remove(t);
				} else {
					//distance is over range so break
					break;
				}
				
			} else {
				// Distance 0 on a visible article is in view regardless of the near window size.
				if(_visibleToUser && distance == 0) {
					createAndPlaceTile(t, true);
					setTileInView(t);
					shouldBeLoadedSet.remove(t);
				} else if(_nearTilesWindow > 0 && distance <= (_nearTilesWindow - 1)/2) {
					createAndPlaceTile(t, true);
					setTileNear(t, distance);
					shouldBeLoadedSet.remove(t);
				} else if(_farTilesWindow > 0 && distance <= (_farTilesWindow - 1)/2) {
					createAndPlaceTile(t, true);
					setTileFar(t, distance);
					shouldBeLoadedSet.remove(t);
				} else {
					//distance is over range so break
					break;
				}
			}
		}
		
		// This cleans up any outlying tiles anywhere in the list
		for(Tile t : shouldBeLoadedSet) {
			setTileExitFar(t);
		}
		
	}
	
	/**
	 * Tiles inside the new range but outside the old one are created if missing and get immediate
	 * enter. Indices recorded last time but outside the new range get immediate exit if loaded.
	 * Example: old 2..3 and new 3..4 means tile 4 enters and tile 2 exits. On the first call the
	 * record is empty, so nothing exits.
	 */
	private void handleWindowChange(ScrollPosition oldPosition, ScrollPosition newPosition) {

		// items we had in the last viewport
		@SuppressWarnings("unchecked")
		Set<Integer> itemsToExit = (Set<Integer>) _lastVisibleWindowSet.clone();
		// Guava's closed range includes both ends and throws IllegalArgumentException if first
		// exceeds last.
		Range<Integer> oldRange = Range.closed(oldPosition.getFirstIndex(), oldPosition.getLastIndex());
		
		_lastVisibleWindowSet.clear();
		List<Tile> allTiles = getArticleTiles();
		for(int i = newPosition.getFirstIndex(); i<= newPosition.getLastIndex() && i < allTiles.size(); i++) {
			itemsToExit.remove(i);
			_lastVisibleWindowSet.add(i);
			
			if(!oldRange.contains(i)) {
				final Tile t = allTiles.get(i);
				
				// See if we need to load the content here.  Likely only during resume/topology change
	   			if(_loadedTiles.get(i) == null) {
	   				createAndPlaceTile(t, _cachedArticle == null);
   				}
								
   				tileImmediateScreenEnter(t);
			}
		}
		
		for(Integer i : itemsToExit) {
			// Skips recorded indices that no longer map to a tile in the current list.
			if(i >= allTiles.size()) {
				continue;
			}
			final Tile t = allTiles.get(i);

			if(_loadedTiles.get(i) != null) {
				tileImmediateScreenExit(t);
			}
		}
	}

	/**
	 * The last overlay goes on top of all existing children, and each earlier one is inserted at
	 * its predecessor's index, pushing that one up. Example: with 3 children and overlays A, B, C,
	 * the result is A at 3, B at 4 and C at 5. Overlays that were not placed leave previousZ
	 * unchanged.
	 */
	private void createAndPlaceTileOverlays(Tile t) {
		int previousZ = -1;
		
		// Iterate in reverse so each overlay is inserted beneath the one placed before it.
		for(int i = t.overlays.size() - 1; i>= 0; --i){
			Overlay o = t.overlays.get(i);
			int z = createAndPlaceOverlay(_article, o, previousZ);
			if(z != -1) {
				previousZ = z;
			}
		}			
	}
	
	/**
	 * Does nothing when the index is already loaded, so a tile placed without overlays gets them
	 * only through updateContent. The index is recorded even when no asset view could be created.
	 */
	private void createAndPlaceTile(Tile t, boolean withOverlays) {

		if(_loadedTiles.get(t.index) == null) {
			createAndPlaceTileAsset(_article, t);
			if(withOverlays)
				createAndPlaceTileOverlays(t);
			
			_loadedTiles.put(t.index, t);
		}
	}
	
	/**
	 * Overlays already given a state in this pass are skipped, and each handled overlay is marked.
	 */
	private void setTileInView(Tile t) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) InView: %s", 
				_article.getId(), _article.getIndex(), t.index, t.content.uri); 
		
		IContent cf = _assetViews.get(t);
		if(cf != null) {
			cf.getLifecycleDelegate().onInView();
		}
		
		for(Overlay o : t.overlays) {
			if(_previouslyLoadedOverlays.contains(o)) {
				continue;
			}
			
			ContentRef ref = _overlayViews.get(o);
			if(ref != null && ref.content != null) {
				ref.content.getLifecycleDelegate().onInView();
			}
			
			_previouslyLoadedOverlays.add(o);
		}
	}
	
	
	/**
	 * The asset and overlay priorities combine the tile's distance with this article's distance
	 * from focus.
	 */
	private void setTileNear(Tile t, int distanceFromCurrent) {

		LoadSubPriority assetPriority = LoadSubPriority.createNearAssetPriority(distanceFromCurrent, _distanceFromFocusArticle);
		
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) Near: %s (%s)", 
				_article.getId(), _article.getIndex(), t.index, t.content.uri, assetPriority); 
		
		IContent cf = _assetViews.get(t);
		if(cf != null) {
			cf.getLifecycleDelegate().onNear(assetPriority);
		}

		LoadSubPriority overlayPriority = LoadSubPriority.createNearOverlayPriority(distanceFromCurrent, _distanceFromFocusArticle);
		for(Overlay o : t.overlays) {

			if(_previouslyLoadedOverlays.contains(o)) {
				continue;
			}
			
			ContentRef ref = _overlayViews.get(o);
			if(ref != null) {
				ref.content.getLifecycleDelegate().onNear(overlayPriority);
			}
			
			_previouslyLoadedOverlays.add(o);
		}
	}

	
	/**
	 * The far priorities also take the near window size, alongside both distances.
	 */
	private void setTileFar(Tile t, int distanceFromCurrent) {
		
		LoadSubPriority priority = LoadSubPriority.createFarAssetPriority(distanceFromCurrent, _distanceFromFocusArticle, _nearTilesWindow);
		
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) Far: %s (%s)", 
				_article.getId(), _article.getIndex(), t.index, t.content.uri, priority); 
		
		IContent cv = _assetViews.get(t);
		if(cv != null) {
			cv.getLifecycleDelegate().onFar(priority);
		}

		LoadSubPriority overlayPriority = LoadSubPriority.createFarOverlayPriority(distanceFromCurrent, _distanceFromFocusArticle, _nearTilesWindow);
		for(Overlay o : t.overlays) {
			
			if(_previouslyLoadedOverlays.contains(o)) {
				continue;
			}

			ContentRef ref = _overlayViews.get(o);
			if(ref != null) {
				ref.content.getLifecycleDelegate().onFar(overlayPriority);
			}
			
			_previouslyLoadedOverlays.add(o);
		}
	}

	/**
	 * Sends exit-far to overlays not already handled in this pass, so an overlay shared with a
	 * tile still in the window is left alone. It then releases the asset, which gets its own
	 * exit-far, and one reference to each overlay, and drops the index.
	 */
	private void setTileExitFar(Tile t) {

		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ExitFar: %s", 
				_article.getId(), _article.getIndex(), t.index, t.content.uri); 
				
		for(Overlay o : t.overlays) {
			
			if(_previouslyLoadedOverlays.contains(o)) {
				continue;
			}

			ContentRef ref = _overlayViews.get(o);
			if(ref != null) {
				ref.content.getLifecycleDelegate().onExitFar();
			}
			
			_previouslyLoadedOverlays.add(o);
		}
		
		removeAndUnloadTileAsset(t);

		for(Overlay o : t.overlays) {
			removeAndUnloadOverlay(o);
		}
		
		_loadedTiles.remove(t.index);
	}

	
	/**
	 * Only content implementing OnImmediateScreenChangeListener is notified; other content ignores
	 * immediate screen changes.
	 */
	private void tileImmediateScreenEnter(Tile t) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ImmediateEnter: %s", 
				_article.getId(), _article.getIndex(), t.index, t.content.uri);
		
		IContent cf = _assetViews.get(t);
		if(cf != null && cf instanceof OnImmediateScreenChangeListener) {
			((OnImmediateScreenChangeListener)cf).onImmediateScreenEnter();
		}			
		
		for(Overlay o : t.overlays) {
			
			ContentRef ref = _overlayViews.get(o);

			if(ref != null && ref.content instanceof OnImmediateScreenChangeListener) {
				((OnImmediateScreenChangeListener)ref.content).onImmediateScreenEnter();
			}
		}
	}
	
	private void tileImmediateScreenExit(Tile t) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ImmediateExit: %s", 
				_article.getId(), _article.getIndex(), t.index, t.content.uri);
		
		IContent cf = _assetViews.get(t);
		if(cf != null && cf instanceof OnImmediateScreenChangeListener) {
			((OnImmediateScreenChangeListener)cf).onImmediateScreenExit();
		}	
		
		for(Overlay o : t.overlays) {
			
			ContentRef ref = _overlayViews.get(o);

			if(ref != null && ref.content instanceof OnImmediateScreenChangeListener) {
				((OnImmediateScreenChangeListener)ref.content).onImmediateScreenExit();
			}
		}
	}
	
	/**
	 * Notifies the asset only, because cached tiles are placed without overlays.
	 */
	private void forceTileFar(Tile t, int distanceFromCurrent) {
		
		LoadSubPriority priority = LoadSubPriority.createFarAssetPriority(distanceFromCurrent, _distanceFromFocusArticle, _nearTilesWindow);
		
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) Force-Far: %s (%s)", 
				_article.getId(), _article.getIndex(), t.index, t.content.uri, priority); 
		
		IContent cv = _assetViews.get(t);
		if(cv != null) {
			cv.getLifecycleDelegate().onFar(priority);
		}

	}
	
	/**
	 * Works over the tiles that have asset views. For each one it sends exit-far, removes the view
	 * and releases one reference per overlay, then empties both tile maps.
	 */
	void unloadAndRemoveAllTiles() {
	
		Set<Tile> keySelection = _assetViews.keySet();
		for(Tile t : keySelection) {
			
			IContent cf = _assetViews.get(t);
			if(cf != null) {
				cf.getLifecycleDelegate().onExitFar();
				_scrollView.removeView(cf.getView());
			}
			
			for(Overlay o : t.overlays) {
				removeAndUnloadOverlay(o);
			}

		}
		
		_assetViews.clear();
		_loadedTiles.clear();
	}
	
	
	/**
	 * Does nothing if the tile already has a view or the factory returns null. The view is
	 * inserted at child index 0, so tile assets stay beneath every overlay, and it is focused at
	 * once in the focused article. The description reads, for example, "Title, Page 3" for index
	 * 2, or just the page text when there is no title.
	 */
	private void createAndPlaceTileAsset(Article a, Tile t) {
		
		if(!_assetViews.containsKey(t)) {

			CrossfadeView cv = _contentFactory.contentForTile(a, t, _context);
			
			if(cv != null) {
				DpsLog.d(DpsLogCategory.FOLIO_VIEW, "ARTICLE: %s LOADING TILE ASSET: %s", _article.getId(), t.content.uri);
			
				View contentView = cv.getView();

				int pageNumber = t.index + 1;
				String localizedPageString = _context.getString(R.string.accessibilityPage);
				String articleTitle = _article.getTitle();

				if (articleTitle != null && !articleTitle.isEmpty()) {
					contentView.setContentDescription(articleTitle + ", " + localizedPageString + " " + pageNumber);
				} else {
					contentView.setContentDescription(localizedPageString + " " + pageNumber);
				}
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(t.bounds.width(), t.bounds.height());
				layoutParams.leftMargin = t.bounds.left;
				layoutParams.topMargin = t.bounds.top;
				_scrollView.addView(contentView, 0, layoutParams);
				
				if(_distanceFromFocusArticle == 0 && !cv.getLifecycleDelegate().isFocused()) {
					cv.getLifecycleDelegate().onFocus();
				}
				
				_assetViews.put(t, cv);
			}
		}
	}
	

	private void removeAndUnloadTileAsset(Tile t) {
		
		if(_assetViews.containsKey(t)) {

			DpsLog.d(DpsLogCategory.FOLIO_VIEW, "ARTICLE: %s UNLOADING TILE ASSET: %s", _article.getId(), t.content.uri);
			IContent cv = _assetViews.get(t);
			if(cv != null) {
				cv.getLifecycleDelegate().onExitFar();
				_scrollView.removeView(cv.getView());
			}
			
			_assetViews.remove(t);
		}
	}
	
	/**
	 * z must be -1 (top) or a child index. A known overlay only gains a reference, and its current
	 * child index is returned. A new one is skipped (returning -1) when the factory gives no
	 * content or no bounds exist for the current orientation. Otherwise it is inserted at z,
	 * focused if this article has focus, and registered with count 1.
	 */
	private int createAndPlaceOverlay(Article a, Overlay o, int z) {
	
		if(z < -1) {
			throw new IllegalArgumentException("Unsupported z level " + z);
		}
		
		if(_overlayViews.containsKey(o)) {
			ContentRef ref = _overlayViews.get(o);
			ref.refCount++;

			z = _scrollView.getContentView().indexOfChild(ref.content.getView());			
					
		} else {
			
			Orientation orientation = _folioViewUtils.getCurrentFolioOrientation(_article.getFolio());
			IContent cv = _overlayFactory.contentForOverlay(_article, o, this, orientation, _context);
			
			if(cv == null) {
				return -1;
			}
			
			Rect bounds = _folioViewUtils.getCurrentOverlayBounds(o, _article);
			if (bounds == null) {
				DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rotation yuck: Skipping overlay %s for orientation %s", o.id, orientation.toString());
				return -1;
			}
		
			View contentView = cv.getView();

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
			layoutParams.leftMargin = bounds.left;
			layoutParams.topMargin = bounds.top;
			
			contentView.setLayoutParams(layoutParams);
			
			// -1 resolves to the child count, which appends the view above everything else.
			if(z == -1) {
				z = _scrollView.getContentView().getChildCount();
			}
			
			_scrollView.addView(contentView, z);
			if(_distanceFromFocusArticle == 0 && !cv.getLifecycleDelegate().isFocused()) {
				cv.getLifecycleDelegate().onFocus();
			}
			
			ContentRef ref = new ContentRef(cv);
			_overlayViews.put(o, ref);
		}
		
		return z;
	}
	
	/**
	 * Unknown overlays are ignored. When the last reference goes, the view is removed, the entry
	 * is dropped, exit-far is sent, and playable content is reset.
	 */
	private void removeAndUnloadOverlay(Overlay o) {
	
		if(_overlayViews.containsKey(o)) {

			ContentRef ref = _overlayViews.get(o);
			ref.refCount--;

			if(ref.refCount < 1) {
				IContent cv = ref.content;
				View contentView = cv.getView();
				_scrollView.removeView(contentView);
				_overlayViews.remove(o);
				cv.getLifecycleDelegate().onExitFar();
				
				// Playable overlays have to be reset when they are released.
				if(cv instanceof IPlayableContent) {
					((IPlayableContent)cv).getPlayDelegate().reset();
				}
			}
		}
	}


	/**
	 * Tiles must have equal bounds. If either tile has no browse thumbnail they match; otherwise
	 * the thumbnails must share size, class and uri. Example: equal bounds with thumbnails of
	 * equal size and class but different uri returns false.
	 */
	static boolean tilesAreCompatible(Tile newTile, Tile oldTile) {
		
		if (newTile.bounds.equals(oldTile.bounds)) {
			if ((newTile.browseThumbnail == null) || (oldTile.browseThumbnail == null)) {
				return true;
			} else if (newTile.browseThumbnail.size.equals(oldTile.browseThumbnail.size) 
				&& newTile.browseThumbnail.getClass().equals(oldTile.browseThumbnail.getClass()) ){
				return newTile.browseThumbnail.uri.equals(oldTile.browseThumbnail.uri);
			}
		}
		return false;
	}

	@Override
	public View getView() {
		// The scroll view is the root view this controller supplies to its container.
		return _scrollView;
	}

	@Override
	public void storeDataForOverlay(Overlay overlay, Object data) {
		// A null value removes the entry. The whole store is cleared when this article loses
		// focus.
		if(data != null) {
			_overlayDataStore.put(overlay, data);
		} else {
			_overlayDataStore.remove(overlay);
		}
	}

	@Override
	public Object retrieveDataForOverlay(Overlay overlay) {
		return _overlayDataStore.get(overlay);
	}
}
