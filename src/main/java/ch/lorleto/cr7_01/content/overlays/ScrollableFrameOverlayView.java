/*
 * Shows a scrollable frame of nested overlays inside a ScrollView2D whose content is split into a
 * grid of chunks, each chunk listing the overlays placed in it. Nested content is created lazily
 * for chunks in the viewport or within a window around a focus chunk. Each nested item's lifecycle
 * (in view, near, far, exit) is driven by its chunk distance from that focus. The frame's own
 * lifecycle delegate sets the window sizes, and exiting far removes every nested item. All loading
 * waits for the first global layout of the scroll view, and an immediate screen enter that arrives
 * earlier is held and replayed then. The frame also keeps per-overlay data for its nested content
 * while focused and makes its tracker the parent of nested trackers.
 */
package ch.lorleto.cr7_01.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.analytics.overlays.ITrackableOverlay;
import ch.lorleto.cr7_01.analytics.overlays.OverlayTracker;
import ch.lorleto.cr7_01.content.IContent;
import ch.lorleto.cr7_01.content.IPlayableContent;
import ch.lorleto.cr7_01.content.LoadSubPriority;
import ch.lorleto.cr7_01.content.OnImmediateScreenChangeListener;
import ch.lorleto.cr7_01.content.delegates.ContentLifecycleDelegate;
import ch.lorleto.cr7_01.content.delegates.IContentLifecycle;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.ButtonOverlay;
import ch.lorleto.cr7_01.foliomodel.ImageOverlay;
import ch.lorleto.cr7_01.foliomodel.MultiStateOverlay;
import ch.lorleto.cr7_01.foliomodel.Overlay;
import ch.lorleto.cr7_01.foliomodel.PdfAsset;
import ch.lorleto.cr7_01.foliomodel.ScrollableFrameOverlay;
import ch.lorleto.cr7_01.foliomodel.parser.OverlayType;
import ch.lorleto.cr7_01.folioview.controller.FolioViewUtils;
import ch.lorleto.cr7_01.folioview.view.ScrollView2D;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Orientation;
import ch.lorleto.cr7_01.utils.ActivityLifecycleService;
import ch.lorleto.cr7_01.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ScrollableFrameOverlayView
        implements
            IOverlayView,
            ScrollView2D.ScrollListener,
            IOverlayDataStore,
            ITrackableOverlay,
            OnImmediateScreenChangeListener {

    // Dependencies
    @Inject
    ViewFactory _viewFactory;
    /**
     * Builds the IContent for each nested overlay in createAndPlaceOverlay; a null result means
     * the overlay is skipped.
     */
    @Inject
    OverlayFactory _overlayFactory;
    /**
     * Gives overlay bounds for the current orientation, both for this frame's own size and for
     * each nested overlay's position.
     */
    @Inject
    FolioViewUtils _folioViewUtils;
    /**
     * Handed to the OverlayTracker in the constructor, so it must already be injected by then.
     */
    @Inject
    TrackerService _trackerService;
    @Inject
    ActivityLifecycleService _activityLifecycleService;

    // Final extras
    private final Context _context;
    private final Article _article;
    private final ScrollableFrameOverlay _overlay;
    private final Orientation _orientation;
    /**
     * Records a view when the frame comes in view and a start on user scrolling; trackable nested
     * views get it as their parent tracker.
     */
    private final OverlayTracker _tracker;

    // Final cached overlay referenced properties
    private final Rect _scrollableBounds;
    /**
     * Indexed [column][row]. The same overlay may sit in several cells, which is why
     * getVisibleContent and loadDisplayedContent both skip overlays they have already seen;
     * loadDisplayedContent also skips null or empty cells.
     */
    private final Overlay[][][] _overlayChunkGrid;

    // Final cached state
    private final Map<Overlay, Object> _overlayDataStore = new HashMap<Overlay, Object>();
    private final ContentLifecycleDelegate _lifecycleDelegate;

    // Final cached views
    private final ScrollView2D _scrollView;

    // Final content map caches
    private final Map<Overlay, IContent> _inViewContent = new HashMap<Overlay, IContent>();
    /**
     * Holds every nested content whose view is currently in the scroll view, keyed by overlay. It
     * is not final because loadDisplayedContent swaps in a new map on each pass. _inViewContent
     * takes its entries from this map.
     */
    private Map<Overlay, IContent> _addedContent = new HashMap<Overlay, IContent>();

    // View state data
    private int _horizontalFocusChunkIndex = 0;
    /**
     * The focus chunk is the centre of the lifecycle windows; onScrollChanged moves it only when
     * the viewport edges leave it behind.
     */
    private int _verticalFocusChunkIndex = 0;
    /**
     * These four hold the chunk indexes of the viewport's edges; getVisibleContent scans the
     * rectangle between them.
     */
    private int _leftChunkIndex = 0;
    private int _rightChunkIndex = 0;
    private int _topChunkIndex = 0;
    private int _bottomChunkIndex = 0;

    // Visibility windows
    private int _inViewWindowSize = 0;
    /**
     * Window widths in chunks, set by the lifecycle delegate; loadDisplayedContent adds them up
     * into distance thresholds.
     */
    private int _nearWindowSize = 0;
    private int _farWindowSize = 0;

    // Final caches
    private final int _verticalChunkCount;
    /**
     * Ceilings of the content-to-overlay size ratios, used to clamp the window scan to the grid.
     */
    private final int _horizontalChunkCount;

    // State flags
    private boolean _needsLoadContentOnLayout = true;
    /**
     * _needsLoadContentOnLayout starts true, and while it is, both loaders return at once.
     * onImmediateScreenEnter then only sets this flag, and the layout callback replays the call.
     */
    private boolean _needsOnImmediateOnLayout = false;

    /**
     * Rejects null arguments and any orientation other than landscape or portrait. It injects
     * dependencies, picks the grid and bounds for the orientation, builds the lifecycle delegate
     * and scroll view, and sizes the scroll content. No nested content is loaded here; that waits
     * for the first layout.
     */
    public ScrollableFrameOverlayView(final Context context, final Article article, final ScrollableFrameOverlay overlay, final Orientation orientation) {
        // Validate arguments
        if (context == null || article == null || overlay == null || orientation == null) {
            throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
        }

        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        // Initialize final extras
        _article = article;
        _context = context;
        _overlay = overlay;
        // _trackerService is set only by the inject call above, so the tracker must be built after
        // it.
        _tracker = new OverlayTracker(_trackerService, _overlay, _article, OverlayType.SCROLLABLE_FRAME);
        _orientation = orientation;

        // Initialize final cached overlay referenced properties
        if (_orientation == Orientation.LANDSCAPE) {
            // The bounds and chunk grid are fixed to one orientation for the life of this view;
            // rotation needs a new instance.
            _scrollableBounds = _overlay.landscapeScrollableBounds;
            _overlayChunkGrid = _overlay.landscapeOverlayChunkGrid;
        } else if (_orientation == Orientation.PORTRAIT) {
            _scrollableBounds = _overlay.portraitScrollableBounds;
            _overlayChunkGrid = _overlay.portraitOverlayChunkGrid;
        } else {
            throw new IllegalArgumentException("Unexpected orientation: " + _orientation);
        }

        // Initialize final cached states
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null) {

            // Each lifecycle step sets the window widths as in-view, near, far; setWindowSize
            // reloads only when they change.
            @Override
            public void onInView() {
                // In view uses 1,1,1. That makes the focus chunk in view, chunks 1 away near and
                // chunks 2 away far.
                super.onInView();

                // Track
                _tracker.trackView();

                // Set window size
                setWindowSize(1, 1, 1);
            }

            @Override
            public void onNear(LoadSubPriority priority) {
                super.onNear(priority);
                // 0,1,1 gives thresholds -1,0,1: no nested item is in view, the focus chunk's
                // items are near and chunks 1 away are far.
                setWindowSize(0, 1, 1);
            }

            @Override
            public void onFar(LoadSubPriority priority) {
                super.onFar(priority);
                // 0,0,1 gives thresholds -1,-1,0, so only the focus chunk's items are loaded, as
                // far.
                setWindowSize(0, 0, 1);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();

                // Dump all content
                final Overlay[] overlays = _addedContent.keySet().toArray(new Overlay[_addedContent.size()]);
                // Iterates over a copy of the keys because removeAndUnloadOverlay removes entries
                // from _addedContent.
                for (final Overlay overlay : overlays) {
                    removeAndUnloadOverlay(overlay);
                }

                // Clear the content map
                _inViewContent.clear();

                // Reset window sizes so the next lifecycle state reloads content
                _inViewWindowSize = 0;
                _nearWindowSize = 0;
                _farWindowSize = 0;
            }

            @Override
            public void onFocus() {
                // Visible content is loaded before nested items are focused. Items that
                // createAndPlaceOverlay adds after this point focus themselves, because the frame
                // now reports focused.
                super.onFocus();

                // Load visible content
                loadVisibleContent();

                // Focus nested content
                for (final IContent content : _addedContent.values()) {
                    // Entries put into _addedContent by createAndPlaceOverlay are never null; the
                    // check guards against anything else.
                    if (content != null) {
                        content.getLifecycleDelegate().onFocus();
                    }
                }
            }

             @Override
            public void onUnfocus() {
                // After scrolling back to the start, the chunk indexes are re-read from the new
                // position, so the next focus loads around the start chunks.
                super.onUnfocus();

                // Clear any stored data
                _overlayDataStore.clear();

                // Reset scroll position
                resetScrollPosition();

                // Reset indexes
                resetChunkIndexes();

                // Unfocus nested content
                for (final IContent content : _addedContent.values()) {
                    if (content != null) {
                        content.getLifecycleDelegate().onUnfocus();
                    }
                }
            }

            @Override
            public boolean isReadyToDisplay() {
                // The frame reports ready at once, without waiting for any nested content.
                return true;
            }
        };

        // Initialize scroll view
        _scrollView = _viewFactory.createScrollView(_context);

        // Configure scroll view
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
        // Zoom and double-tap are turned off, so the content keeps the fixed scale ratios set
        // below.
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        // Routes every scroll change to onScrollChanged, which tracks chunk moves and triggers
        // loading.
        _scrollView.addScrollListener(this);

        // Pull out the overlay's dimensions
        final Rect originalOverlayBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, _orientation);
        final int overlayWidth = originalOverlayBounds.width();
        final int overlayHeight = originalOverlayBounds.height();

        // Pull out the scalable dimensions
        final int containerWidth = _scrollableBounds.width();
        final int containerHeight = _scrollableBounds.height();

        // Calculate the relative size of the scrollable content vs. the overlay
        final float widthScale = (float) containerWidth / overlayWidth;
        // Each ratio is how many overlay-sized viewports the content spans; for example, an
        // overlay of 400x300 over bounds of 1000x300 gives 2.5 and 1.0.
        final float heightScale = (float) containerHeight / overlayHeight;

        // Set scroll view bounds
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, overlayWidth, widthScale, overlayHeight, heightScale);
        // Runs after the content dimensions are set, so the first position is computed against the
        // final content size.
        resetScrollPosition();

        // Save caches
        _horizontalChunkCount = (int) Math.ceil(widthScale);
        // A partial chunk counts as a whole one: 2.5 becomes 3 columns, with indexes 0..2, and 1.0
        // stays 1 row.
        _verticalChunkCount = (int) Math.ceil(heightScale);

        // Set scroll indicator visibility
        _scrollView.setVerticalScrollBarEnabled(_overlay.showScrollIndicators && _verticalChunkCount > 1);
        // A scroll bar appears only when the overlay asks for indicators and there is more than
        // one chunk along that axis.
        _scrollView.setHorizontalScrollBarEnabled(_overlay.showScrollIndicators && _horizontalChunkCount > 1);

        // Wait for layout to do content loading 
        _scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Only the first layout does work, since nothing here sets the flag back to true.
                // The flag is cleared first so that the loaders called below no longer return
                // early. Chunk indexes are read now because the viewport has a size.
                if (_needsLoadContentOnLayout) {
                    // Don't call this again yet
                    _needsLoadContentOnLayout = false;

                    // Reset indexes
                    resetChunkIndexes();

                    // Call pending on immediate first
                    if (_needsOnImmediateOnLayout) {
                        _needsOnImmediateOnLayout = false;
                        // With the flag now false, this call notifies the visible nested content
                        // instead of deferring again.
                        onImmediateScreenEnter();
                    }

                    // Load visible content
                    loadVisibleContent();

                    // Load displayed content
                    loadDisplayedContent();
                }
            }
        });
    }

    /**
     * Scrolls to the negated top-left of the scrollable bounds, the same offset
     * createAndPlaceOverlay subtracts from nested margins. For example, bounds starting at (-200,
     * 0) give the scaled position (200, 0).
     */
    private void resetScrollPosition() {
        // Reset scroll
        _scrollView.finishAnimation();
        _scrollView.scrollToScaledPosition(
                -_scrollableBounds.left,
                -_scrollableBounds.top);
    }

    /**
     * Reads the viewport's edge chunks and inner chunks from the scroll view. It throws
     * IllegalStateException when an inner index lies past the right or bottom edge chunk.
     */
    private void resetChunkIndexes() {
        _topChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
        _bottomChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
        _leftChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        _rightChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

        _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
        _verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);

        if (_horizontalFocusChunkIndex > _rightChunkIndex) {
            throw new IllegalStateException("Horizontal focus " + _horizontalFocusChunkIndex
                    + " did not fall between " + _leftChunkIndex + " and " + _rightChunkIndex);
        }

        if (_verticalFocusChunkIndex > _bottomChunkIndex) {
            throw new IllegalStateException("Vertical focus " + _verticalFocusChunkIndex
                    + " did not fall between " + _topChunkIndex + " and " + _bottomChunkIndex);
        }
    }

    /**
     * Reloads only on an actual change, so a repeated lifecycle call with the same state does
     * nothing.
     */
    private void setWindowSize(final int inViewWindowSize, final int nearWindowSize, final int farWindowSize) {
        if (inViewWindowSize != _inViewWindowSize
                || nearWindowSize != _nearWindowSize
                || farWindowSize != _farWindowSize) {
            // Save new window size
            _inViewWindowSize = inViewWindowSize;
            _nearWindowSize = nearWindowSize;
            _farWindowSize = farWindowSize;

            // Load visible content
            loadVisibleContent();

            // Load nearby content
            loadDisplayedContent();
        }
    }

    /*
     * Scroll listener
     */

    @Override
    public void onScrollChanged(final View view, int x, int y, final int oldX, final int oldY) {
        // Focus moves only when the viewport leaves it behind. For example, with focus 1 and a
        // viewport now spanning chunks 2..3, focus becomes 2 and displayed content reloads; a
        // viewport of 1..2 leaves focus at 1.
        boolean shouldLoadVisibleContent = false;
        boolean shouldLoadDisplayedContent = false;

        // Update horizontal focus
        int newLeftIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        int newRightIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
        if (newLeftIndex > _horizontalFocusChunkIndex) {
            _horizontalFocusChunkIndex = newLeftIndex;
            shouldLoadDisplayedContent = true;
        } else if (newRightIndex < _horizontalFocusChunkIndex) {
            _horizontalFocusChunkIndex = newRightIndex;
            shouldLoadDisplayedContent = true;
        }

        // Update vertical focus
        int newTopIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
        int newBottomIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
        if (newTopIndex > _verticalFocusChunkIndex) {
            _verticalFocusChunkIndex = newTopIndex;
            shouldLoadDisplayedContent = true;
        } else if (newBottomIndex < _verticalFocusChunkIndex) {
            _verticalFocusChunkIndex = newBottomIndex;
            shouldLoadDisplayedContent = true;
        }

        // Check for changes in region -> load visible content
        if (newLeftIndex != _leftChunkIndex
                || newRightIndex != _rightChunkIndex
                || newTopIndex != _topChunkIndex
                || newBottomIndex != _bottomChunkIndex) {
            // Keep track of the new chunks
            _leftChunkIndex = newLeftIndex;
            _rightChunkIndex = newRightIndex;
            _topChunkIndex = newTopIndex;
            _bottomChunkIndex = newBottomIndex;

            // Set flag to load visible content
            shouldLoadVisibleContent = true;
        }

        // Load content if focused
        if (_lifecycleDelegate.isFocused()) {
            // Load content if needed
            if (shouldLoadVisibleContent) {
                // Indexes are updated even while unfocused, but content loads only while focused;
                // onFocus catches up by loading visible content.
                loadVisibleContent();
            }
            if (shouldLoadDisplayedContent) {
                loadDisplayedContent();
            }

            // Track user-initiated scrolling
            if (_scrollView.isGestureActive() && (x != oldX || y != oldY)) {
                // Needs both an active gesture and a real position change, so scroll changes
                // outside a gesture, such as from resetScrollPosition, are not tracked. A gesture
                // calls trackStart on each scroll event.
                _tracker.trackStart();
            }
        }
    }

    /*
     * Immediate listener
     */

    @Override
    public void onImmediateScreenEnter() {
        // Before the first layout the chunk indexes are not valid yet, so the call is only
        // recorded.
        if (_needsLoadContentOnLayout) {
            // Force pending screen enter if layout hasn't been done yet
            _needsOnImmediateOnLayout = true;
        } else {
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "onImmediateScreenEnter %s : %d : %s", getClass().getSimpleName(), hashCode(), _overlay.id);

            // Notify all inView content
            final List<Overlay> in = getVisibleContent();
            // getVisibleContent also creates and places any missing overlays in the viewport
            // chunks, so the lookups below find them.
            for (int i = 0; i < in.size(); i++) {
                final Overlay inItemKey = in.get(i);
                final IContent inItemContent = _addedContent.get(inItemKey);
                if (inItemContent instanceof OnImmediateScreenChangeListener) {
                    ((OnImmediateScreenChangeListener) inItemContent).onImmediateScreenEnter();
                }
            }
        }
    }

    /**
     * Nested items get onImmediateScreenExit only when they leave the viewport in
     * loadVisibleContent, not from here.
     */
    @Override
    public void onImmediateScreenExit() {
    }

    /*
     * Content loading private methods
     */

    private void loadVisibleContent() {
        // Don't do anything if layout hasn't been done yet
        if (!_needsLoadContentOnLayout) {
            // An in-view window of 0 (near or far state) means nothing counts as visible, so the
            // map is emptied without sending exit calls.
            if (_inViewWindowSize < 1) {
                // If the in view window size is zero don't bother making these calls. Just clear the map.
                _inViewContent.clear();
            } else {
                // Get visible (union)
                final List<Overlay> visibleOverlays = getVisibleContent();

                // Unload any pending old items
                final Overlay[] oldItems = _inViewContent.keySet().toArray(new Overlay[_inViewContent.size()]);
                // Overlays that left the viewport get onImmediateScreenExit and drop out of the
                // map; their lifecycle state is left for loadDisplayedContent to set.
                for (final Overlay oldItem : oldItems) {
                    if (!visibleOverlays.contains(oldItem)) {
                        // Get the content
                        IContent oldContent = _inViewContent.get(oldItem);

                        // Check the type
                        if (oldContent instanceof OnImmediateScreenChangeListener) {
                            ((OnImmediateScreenChangeListener) oldContent).onImmediateScreenExit();
                        }

                        // Remove it
                        _inViewContent.remove(oldItem);
                    }
                }

                // Process the rest
                for (int i = 0; i < visibleOverlays.size(); i++) {
                    // A newly visible item gets an immediate enter and onInView if it is not
                    // already in view, then is cached; on later passes a cached item skips both
                    // calls.
                    final Overlay item = visibleOverlays.get(i);

                    // Look up existing
                    final IContent existingContent = _inViewContent.get(item);

                    // If none implicitly handle it
                    if (existingContent == null) {
                        // Pull out the content
                        final IContent newContent = _addedContent.get(item);

                        // Check the type
                        if (newContent instanceof OnImmediateScreenChangeListener) {
                            ((OnImmediateScreenChangeListener) newContent).onImmediateScreenEnter();
                        }

                        // Make sure current is in view
                        if (newContent.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                            newContent.getLifecycleDelegate().onInView();
                        }

                        // Add visible content to the cache
                        _inViewContent.put(item, newContent);
                    }
                }
            }
        }
    }

    /**
     * Returns the union, without repeats, of the overlays in every viewport chunk, in
     * column-then-row order. It creates missing ones on the way and keeps only those that ended up
     * in _addedContent, so skipped PDF, null-content or boundless overlays are left out. For
     * example, columns 1..2 and row 0 scan cells [1][0] and [2][0].
     */
    private List<Overlay> getVisibleContent() {
        ArrayList<Overlay> out = new ArrayList<Overlay>();

        for (int x = _leftChunkIndex; x <= _rightChunkIndex; x++) {
            for (int y = _topChunkIndex; y <= _bottomChunkIndex; y++) {
                // Get overlays in position
                final Overlay[] overlaysAtIndex = _overlayChunkGrid[x][y];

                // Create and place the overlays
                createAndPlaceOverlays(overlaysAtIndex);

                // Get visible from added content
                for (final Overlay overlay : overlaysAtIndex) {
                    if (_addedContent.containsKey(overlay) && !out.contains(overlay)) {
                        // Add
                        out.add(overlay);
                    }
                }
            }
        }

        return out;
    }

    /**
     * Each pass builds a new map of the overlays within the far window and sets each one's
     * lifecycle by distance from focus. It then unloads everything in the old map that was not
     * reached.
     */
    private void loadDisplayedContent() {
        // Don't do anything if layout hasn't been done yet
        if (!_needsLoadContentOnLayout) {
            // Stores all unique content to be used after the unloading pass
            final Map<Overlay, IContent> displayableOverlays = new HashMap<Overlay, IContent>();

            // Get the window sizes
            final int inWindowSize = _inViewWindowSize - 1;
            // The thresholds are cumulative chunk distances. In view gives 0,1,2; near gives
            // -1,0,1; far gives -1,-1,0. A negative threshold matches no chunk.
            final int nearWindowSize = inWindowSize + _nearWindowSize;
            final int farWindowSize = nearWindowSize + _farWindowSize;

            // Figure out which overlays fall in bounds
            final int columnStart = Math.max(0, _horizontalFocusChunkIndex - farWindowSize);
            // Clamped to the grid.
            final int columnEnd = Math.min(_horizontalChunkCount - 1, _horizontalFocusChunkIndex + farWindowSize);
            // Rows are clamped like columns; for example, a far threshold of 2 around focus row 1
            // in a 2-row grid scans rows 0..1.
            final int rowStart = Math.max(0, _verticalFocusChunkIndex - farWindowSize);
            final int rowEnd = Math.min(_verticalChunkCount - 1, _verticalFocusChunkIndex + farWindowSize);

            // Loop through viewable regions
            for (int c = columnStart; c <= columnEnd; c++) {
                for (int r = rowStart; r <= rowEnd; r++) {
                    final Overlay[] potentialOverlays = _overlayChunkGrid[c][r];

                    // Check for any overlays
                    if (potentialOverlays != null && potentialOverlays.length != 0) {
                        // Create/add new items first - Even though these are out of sight we still need them in the view hierarchy
                        createAndPlaceOverlays(potentialOverlays);

                        // Get the GREATEST distance from current center
                        final int distance = Math.max(
                                Math.abs(_horizontalFocusChunkIndex - c),
                                Math.abs(_verticalFocusChunkIndex - r));

                        // Loop through potentials for defined content
                        for (final Overlay potentialKey : potentialOverlays) {
                            // The distance above is the larger of the column and row offsets; for
                            // example, chunk (3,1) from focus (1,2) is 2 away. After
                            // createAndPlaceOverlays, this lookup is null only for overlays it
                            // declined to add.
                            final IContent potentialContent = _addedContent.get(potentialKey);

                            if (potentialContent != null) {
                                // Check for in view
                                if (_inViewContent.containsKey(potentialKey)) {
                                    // We have already checked lifecycle state so just put it straight into the map
                                    displayableOverlays.put(potentialKey, potentialContent);
                                } else {
                                    // Fall back to lifecycle logic if not currently visible
                                    if (distance <= inWindowSize) {
                                        // View content if in window and if not already added
                                        if (!displayableOverlays.containsKey(potentialKey)) {
                                            // An overlay listed in several cells is classed by the
                                            // first cell visited, scanning columns then rows; the
                                            // containsKey checks stop later cells from classing it
                                            // again.
                                            displayableOverlays.put(potentialKey, potentialContent);

                                            // Check lifecycle state
                                            if (potentialContent.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                                                potentialContent.getLifecycleDelegate().onInView();
                                            }
                                        }
                                    } else if (distance <= nearWindowSize) {
                                        // Ensure near if in window and if not already added
                                        if (!displayableOverlays.containsKey(potentialKey)) {
                                            // The near priority depends on the distance and the
                                            // in-view window width.
                                            displayableOverlays.put(potentialKey, potentialContent);

                                            // Set to near
                                            potentialContent.getLifecycleDelegate().onNear(
                                                    LoadSubPriority.createNearScrollableFrameNestedOverlayPriority(distance, _inViewWindowSize));
                                        }
                                    } else if (distance <= farWindowSize) {
                                        // Ensure far if in window and if not already added
                                        if (!displayableOverlays.containsKey(potentialKey)) {
                                            // The far priority also takes the near window width,
                                            // since far distances start beyond the in-view and
                                            // near windows together.
                                            displayableOverlays.put(potentialKey, potentialContent);

                                            // Set to far
                                            potentialContent.getLifecycleDelegate().onFar(
                                                    LoadSubPriority.createFarScrollableFrameNestedOverlayPriority(distance, _inViewWindowSize, _nearWindowSize));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Dump leftovers
            final Overlay[] oldItems = _addedContent.keySet().toArray(new Overlay[_addedContent.size()]);
            // Anything still in the old map that the scan did not reach is removed from the view
            // and gets onExitFar. This includes items added earlier by getVisibleContent that fall
            // outside the window.
            for (final Overlay oldItem : oldItems) {
                if (!displayableOverlays.containsKey(oldItem)) {
                    removeAndUnloadOverlay(oldItem);
                }
            }

            // Save the new cache
            _addedContent = displayableOverlays;
        }
    }

    /*
     * Single content view management methods
     */

    private void createAndPlaceOverlays(final Overlay[] overlays) {
        // Walks the array from the end, and each returned index becomes the insert position for
        // the next overlay, so earlier entries end up below later ones. For example, with [A, B]
        // and an empty view, B goes in at 0 and then A goes in at 0, which pushes B to 1 and
        // leaves A beneath B.
        int previousZLevel = -1;

        for (int i = overlays.length - 1; i >= 0; --i) {
            // Make sure the overlay is in place
            final int zLevel = createAndPlaceOverlay(overlays[i], previousZLevel);
            // A skipped overlay returns -1 and keeps the previous index, so the next overlay is
            // still placed relative to the last real one.
            previousZLevel = (zLevel == -1) ? previousZLevel : zLevel;
        }
    }

    /**
     * Returns the child index of the overlay's view, or -1 when it is not shown. An overlay that
     * already exists keeps its place and just reports its index. A new one is inserted at the
     * given level, or on top when the level is -1.
     */
    private int createAndPlaceOverlay(final Overlay overlay, final int level) {
        // Validate the level
        int targetLevel = level;
        // Only -1 (append on top) or a real child index is accepted.
        if (targetLevel < -1) {
            throw new IllegalArgumentException("Unsupported z level " + targetLevel);
        }

        if (_addedContent.containsKey(overlay)) {
            // Set level
            targetLevel = _scrollView.getContentView().indexOfChild(_addedContent.get(overlay).getView());
        } else if (overlayContainsPdf(overlay)) {
            // Nested PDF content is not displayed
            targetLevel = -1;
        } else {
            // Create the content
            final IContent content = _overlayFactory.contentForOverlay(_article, overlay, this, _orientation, _context);
            // A null from the factory means there is no content for this overlay type, and it is
            // skipped.
            if (content == null) {
                targetLevel = -1;
            } else {
                // Pull out the overlay size
                final Rect originalOverlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _orientation);

                // Skip if null
                if (originalOverlayBounds == null) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rotation yuck: Skipping overlay %s for orientation %s",
                            overlay.id, _orientation.toString());
                    targetLevel = -1;
                } else {
                    // Get the view from the content
                    final View contentView = content.getView();

                    // Set the content's layout params
                    final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(originalOverlayBounds.width(), originalOverlayBounds.height());
                    // Margins are relative to the scrollable bounds' origin; for example, an
                    // overlay at left 300 in bounds starting at 100 gets a left margin of 200.
                    layoutParams.leftMargin = originalOverlayBounds.left - _scrollableBounds.left;
                    layoutParams.topMargin = originalOverlayBounds.top - _scrollableBounds.top;
                    contentView.setLayoutParams(layoutParams);

                    // Add a tracker to trackable items
                    if (contentView instanceof ITrackableOverlay) {
                        // Connect the tracker
                        ((ITrackableOverlay) contentView).getTracker().setParent(_tracker);
                    }

                    // Calculate target level
                    if (targetLevel == -1) {
                        // Add to top
                        targetLevel = _scrollView.getContentView().getChildCount();
                    }

                    // Add to view
                    _scrollView.addView(contentView, targetLevel);

                    // Add the new content to the map
                    _addedContent.put(overlay, content);

                    // If we are focused then focus the new item
                    if (_lifecycleDelegate.isFocused()) {
                        // Keeps nested focus consistent with the frame; items added while
                        // unfocused are focused later by onFocus.
                        content.getLifecycleDelegate().onFocus();
                    }
                }
            }
        }

        // Return the final z level
        return targetLevel;
    }

    /**
     * Does nothing for an overlay that is not loaded. Otherwise it drops the item from both maps
     * before detaching the view, sending onExitFar and resetting playback.
     */
    private void removeAndUnloadOverlay(final Overlay overlay) {
        if (_addedContent.containsKey(overlay)) {
            // Remove from in-view cache
            _inViewContent.remove(overlay);

            // Remove from added
            final IContent oldContent = _addedContent.remove(overlay);

            // Remove from view
            final View oldContentView = oldContent.getView();
            _scrollView.removeView(oldContentView);

            // Set IContent to inactive
            oldContent.getLifecycleDelegate().onExitFar();

            // Reset any playable content
            if (oldContent instanceof IPlayableContent) {
                ((IPlayableContent) oldContent).getPlayDelegate().reset();
            }
        }
    }

    /*
     * IOverlayDataStore methods
     */
    @Override
    public void storeDataForOverlay(Overlay overlay, Object object) {
        // Storing null removes the entry, so a later retrieve returns null either way. The whole
        // store is cleared when the frame loses focus.
        if (object != null) {
            _overlayDataStore.put(overlay, object);
        } else {
            _overlayDataStore.remove(overlay);
        }
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        return _overlayDataStore.get(overlay);
    }

    /*
     * IOverlayView methods
     */

    @Override
    public View getView() {
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        boolean doesHaveLayer = false;

        for (final IContent content : _addedContent.values()) {
            // The call comes before the || so every nested item gets the layer type even after one
            // has reported true.
            doesHaveLayer = content.setLayerType(layerType) || doesHaveLayer;
        }

        return doesHaveLayer;
    }

    /*
     * ITrackableOverlay methods
     */
    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    /*
     * IContent methods
     */
    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public void postInitialize() {
    }

    @Override
    public void resetToInitialState() {
    }

    /*
     * Private methods
     */

    private boolean overlayContainsPdf(final Overlay overlay) {
        // Checks only the assets for this view's orientation. Multi-state overlays are searched
        // recursively through the children of every state, and any other overlay type counts as
        // having no PDF.
        if (overlay instanceof ImageOverlay) {
            // The else branches cover portrait, the only other orientation the constructor
            // accepts.
            if (_orientation == Orientation.LANDSCAPE) {
                if (((ImageOverlay) overlay).landscapeAsset instanceof PdfAsset) {
                    return true;
                }
            } else {
                if (((ImageOverlay) overlay).portraitAsset instanceof PdfAsset) {
                    return true;
                }
            }
        } else if (overlay instanceof ButtonOverlay) {
            final ButtonOverlay buttonOverlay = (ButtonOverlay) overlay;
            if (_orientation == Orientation.LANDSCAPE) {
                if (buttonOverlay.landscapeDisabledAsset instanceof PdfAsset
                        || buttonOverlay.landscapeDownAsset instanceof PdfAsset
                        || buttonOverlay.landscapeNormalAsset instanceof PdfAsset
                        || buttonOverlay.landscapeSelectedAsset instanceof PdfAsset) {
                    return true;
                }
            } else {
                if (buttonOverlay.portraitDisabledAsset instanceof PdfAsset
                        || buttonOverlay.portraitDownAsset instanceof PdfAsset
                        || buttonOverlay.portraitNormalAsset instanceof PdfAsset
                        || buttonOverlay.portraitSelectedAsset instanceof PdfAsset) {
                    return true;
                }
            }
        } else if (overlay instanceof MultiStateOverlay) {
            // Returns true as soon as any child in any state holds a PDF asset.
            for (final MultiStateOverlay.State state : ((MultiStateOverlay) overlay).states.values()) {
                if (_orientation == Orientation.LANDSCAPE) {
                    for (final Overlay child : state.landscapeChildren) {
                        if (overlayContainsPdf(child)) {
                            return true;
                        }
                    }
                } else {
                    for (final Overlay child : state.portraitChildren) {
                        if (overlayContainsPdf(child)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
}
