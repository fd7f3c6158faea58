/*
 * A two-axis scrolling ViewGroup whose only direct child, ScrollView2DContent, lays out all other
 * views on a grid of fixed-size chunks multiplied by the current scale. A gesture detector drives
 * it through onDown, then canScroll, allowScroll and doScroll for each move, then onFling or onUp.
 * At the end of the gesture it animates an OverScroller back onto chunk boundaries. Pinch and
 * double tap change a relative scale, which multiplies the scale set by a parent. The scaled
 * snapping intervals are recomputed after every scale change. The scroll limits are recomputed on
 * gesture start, on layout change and when dimensions are set, and most of the arithmetic reads
 * these shared fields. The injected fields must be set before the scroller is created, and chunk
 * dimensions must be set before the content is laid out with children.
 */
package ch.lorleto.cr7_01.folioview.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.content.IScalableContent;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.folioview.gesture.FolioViewGestureDetector;
import ch.lorleto.cr7_01.folioview.gesture.OnGestureListener;
import ch.lorleto.cr7_01.utils.UiUtils;
import ch.lorleto.cr7_01.utils.concurrent.ThreadUtils;
import ch.lorleto.cr7_01.utils.factories.ScrollerFactory;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A scroll view with two axes (x,y) instead of just one (y). It supports snapping to chunk
 * intervals, overscrolling and scaling of its content.
 */
public class ScrollView2D extends ViewGroup
        implements OnGestureListener, ScaleGestureDetector.OnScaleGestureListener,
        GestureDetector.OnDoubleTapListener, IScalableContent {
    /**
     * Duration of every snap animation, in milliseconds, as passed to OverScroller.startScroll.
     */
    private static final int SNAP_DURATION = 200;
    private static final int SNAPPING_THRESHOLD;
    static {
        // Read once, when the class is loaded, from the application resources. getDimension
        // returns pixels, which are rounded to an int. onGestureEnd compares the distance a
        // gesture moved against this value, and shorter moves snap to the nearest boundary instead
        // of continuing in their direction.
        SNAPPING_THRESHOLD = Math.round(
                MainApplication.getAppContext().getResources().getDimension(R.dimen.snapping_threshold));
    }

    /**
     * Bounds for the relative _scale enforced in scaleTo. With a parent scale of 1.5, the total
     * child scale can range from 1.5 to 6.
     */
    private final float _minScalingFactor = 1.0f;
    private final float _maxScalingFactor = 4.0f;

    /**
     * Filled by the application graph in the constructor. That injection must happen before
     * _scrollerFactory is used to build _scroller.
     */
    @Inject
    FolioViewGestureDetector _gestureDetector;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    ScrollerFactory _scrollerFactory;

    /**
     * The anchor scaling factor of the {@link ScrollView2D} and the ScrollView2D.ScrollView2DContent.
     * I.e. when the default scaling factor is 1.5, and we zoom to 3, this value will remain 1.5,
     * albeit that the content view will get a 'scale factor' of a 2x increase.
     * <p/>
     * When the default scaling factor changes, this factor is updated.
     */
    private float _anchorScalingFactor = 1.0f;

    // These represent the current aggregate scale factor in the ScrollView.
    // ScaleView '_scale' is a scaling factor relative to the current anchor scale set by a parent.
    private float _parentScale = 1.0f; // The anchor scaling factor, set by a parent.
    /**
     * Reset to 1 by setScaleToDefault. A double tap toggles it between 1 and 2.
     */
    private float _scale = 1.0f; // The current relative scaling factor, set by scale and double tap gestures.
    /**
     * Used for the scaled snapping intervals and passed to the content as its current scale.
     * isScaled compares it with _anchorScalingFactor using exact float equality.
     */
    private float _childScale = 1.0f; // The total scaling factor (_parentScale * _scale).

    // Current scrolling state.
    private Direction _currentXDirection = Direction.NONE,
            _currentYDirection = Direction.NONE;
    /**
     * The single direct child. The addView overrides redirect every other view into it.
     */
    private ScrollView2DContent _scrollContent = null;

    // Intervals the view snaps to, in this precedence: Chunk interval when the view is
    // at rest, content scroll boundaries if the view is scrolled beyond chunk interval limits,
    // and finally, scrollable area limits if the content scroll area is scrolled beyond chunk
    // interval limits.
    private int _verticalUnscaledSnappingInterval = 0;
    /**
     * Unscaled intervals are the chunk pixel sizes. Each scaled interval is round(unscaled *
     * _childScale), so 1000 at scale 1.5 gives 1500. A value of 0 means the axis does not snap.
     */
    private int _horizontalUnscaledSnappingInterval = 0;
    private int _verticalScaledSnappingInterval = 0;
    private int _horizontalScaledSnappingInterval = 0;

    /**
     * With NONE, scrolling is clamped at the content edges and exit points can be recorded. With
     * DISTANCE_HALF, the view rubber-bands up to half its own size past the content.
     */
    private OverscrollType _verticalOverscrollType = OverscrollType.NONE;
    private OverscrollType _horizontalOverscrollType = OverscrollType.NONE;

    /**
     * Notified from onScrollChanged in order. Duplicates are allowed, so a listener added twice is
     * called twice.
     */
    private ArrayList<ScrollListener> _scrollListeners = new ArrayList<>();

    // Scrolling states
    private ScrollerMode _scrollerMode = ScrollerMode.FINISHED;
    /**
     * Scroll position captured at gesture start and after scale changes. It feeds the snap
     * threshold distance, the fling bounds and onCancel.
     */
    private Point _onDownScrollPosition = new Point(0, 0);
    /**
     * The _min/_maxScroll values bound the chunk around the position where the gesture started,
     * clamped into the content range. The _min/_maxContentScroll values bound the whole content.
     * updateScrollLimits computes both sets.
     */
    private int _minScrollX = 0,
            _minScrollY = 0,
            _maxScrollX = 0,
            _maxScrollY = 0,
            _minContentScrollX = 0,
            _minContentScrollY = 0,
            _maxContentScrollX = 0,
            _maxContentScrollY = 0,

    // Limits for how far we can scroll beyond content limits when overscrolling.
            _minContentScrollXOverride = 0,
            _maxContentScrollXOverride = 0,
            _minContentScrollYOverride = 0,
            _maxContentScrollYOverride = 0;
    /**
     * True from onDown until onGestureEnd. onCancel does not clear it.
     */
    private boolean _gestureActive = false;
    /**
     * Recomputed in every scrollTo. It is false only when the scroller is finished and no gesture
     * is active.
     */
    private boolean _viewInMotion = false;

    /**
     * While false, requested scroll-bar states are remembered but not passed to the superclass.
     * The two flags below hold the requested states.
     */
    private boolean _scrollBarsAllowed = false;
    private boolean _verticalScrollBarEnabled = false;
    private boolean _horizontalScrollBarEnabled = false;

    // The view exit point records where the view reached a scroll edge without overscroll.
    private GestureConsumption _forceConsumption = GestureConsumption.UNDECIDED;
    /**
     * Cleared at gesture end. While any coordinate is set, canScroll and allowScroll restrict
     * movement on that axis.
     */
    private final ExitPoint _viewExitPoint = new ExitPoint();
    /**
     * Atomic flags set through the public setters and read in the gesture callbacks.
     */
    private final AtomicBoolean _enableScaling = new AtomicBoolean(true);
    private final AtomicBoolean _enableDoubleTap = new AtomicBoolean(true);
    /**
     * Set by onScaleBegin when scaling is disabled, so that onScale ignores the gesture and
     * onScaleEnd only clears the flag.
     */
    private boolean _scaleTransactionStarted = false;
    /**
     * When true, the next layout with a non-zero size clamps and snaps the scroll position. Scale
     * changes set it, and onDown clears it so a finger takes over.
     */
    private boolean _scrollToNearestBoundaryOnLayoutChange = false;

    /**
     * Final, so it must be assigned in the constructor, after injection has provided the factory.
     */
    private final OverScroller _scroller;

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroup skips its own draw pass by default. Clearing that lets this view draw itself,
        // including its scroll bars.
        setWillNotDraw(false);

        ((MainApplication) context.getApplicationContext())
                .getApplicationGraph().inject(this);

        // Assigned before addView because the addView overrides compare against _scrollContent.
        // The content constructor also relies on the injected _threadUtils.
        _scrollContent = new ScrollView2DContent(context);

        addView(_scrollContent);
        // The factory is available only because inject ran above.
        _scroller = _scrollerFactory.createOverScroller(context);

        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(
                    View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Android layout might happen several times when setting up the first layout.
                if (getMeasuredWidth() == 0 || getMeasuredHeight() == 0) {
                    // This is an uninitialized layout, we cannot update the scroll limits.
                    return;
                }

                // Limits must reflect the new size before any snap delta is computed from them.
                updateScrollLimits();
                if (_scrollToNearestBoundaryOnLayoutChange) {
                    // Cleared first, so a given request is handled by one layout only.
                    _scrollToNearestBoundaryOnLayoutChange = false;

                    int startX = getScrollX();
                    int startY = getScrollY();
                    // An axis is corrected only when the viewport straddles a chunk boundary on
                    // it. Otherwise its delta stays 0.
                    boolean shouldScrollVertically = isSnappingBoundaryIntersectingViewportRegions(
                            ViewportRegion.INNER_VERTICAL);
                    int dx = !isSnappingBoundaryIntersectingViewportRegions(
                            ViewportRegion.INNER_HORIZONTAL) ?
                            0 : getDeltaToSnappingInterval(Direction.NEAREST_HORIZONTAL);
                    int dy = !shouldScrollVertically ?
                            0 : getDeltaToSnappingInterval(Direction.NEAREST_VERTICAL);

                    int targetX = startX + dx;
                    int targetY = startY + dy;

                    // Clamps into the content range so that the correction never leaves the
                    // content, even when the layout shrank.
                    targetX = Math.min(Math.max(_minContentScrollX, targetX), _maxContentScrollX);
                    targetY = Math.min(Math.max(_minContentScrollY, targetY), _maxContentScrollY);

                    // Avoids a redundant scrollTo and its listener callbacks when nothing changed.
                    if (startX != targetX || startY != targetY) {
                        scrollToWithoutScrollBars(targetX, targetY);
                    }
                }
            }
        });
        // Scroll bars start disabled.
        super.setVerticalScrollBarEnabled(false);
        // Matches the initial false value of _scrollBarsAllowed. The requested states are applied
        // later through setScrollBarsAllowed.
        super.setHorizontalScrollBarEnabled(false);
    }

    /**
     * With NONE on an axis, getDeltaToSnappingInterval returns 0 for that axis, so no snap happens
     * there.
     */
    public void resetScrollDirection() {
        _currentXDirection = Direction.NONE;
        _currentYDirection = Direction.NONE;
    }

    /**
     * Read in canScroll, doScroll and updateExitPoint each time a move arrives.
     */
    public void setVerticalOverscrollType(OverscrollType verticalOverscrollType) {
        _verticalOverscrollType = verticalOverscrollType;
    }

    public void setHorizontalOverscrollType(OverscrollType horizontalOverscrollType) {
        _horizontalOverscrollType = horizontalOverscrollType;
    }

    public void addScrollListener(ScrollListener l) {
        // A null listener is ignored.
        if (l != null) {
            _scrollListeners.add(l);
        }
    }

    public void removeScrollListener(ScrollListener l) {
        if (l != null) {
            // ArrayList.remove drops only the first matching entry.
            _scrollListeners.remove(l);
        }
    }

    /**
     * Counts may be fractional: with a chunk of 1000 and a count of 2.5, the content is 2500 wide
     * at scale 1. Only the axes named by snappingType receive snapping intervals, but the content
     * always receives both chunk sizes. Non-positive sizes or counts throw.
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType,
                                                 int pixelWidth, float horizontalCount,
                                                 int pixelHeight, float verticalCount) {
        if (pixelWidth <= 0 || horizontalCount <= 0 ||
                pixelHeight <= 0 || verticalCount <= 0) {
            throw new IllegalArgumentException("Chunk interval and count must be greater than 0");
        }

        if (snappingType == SnappingType.HORIZONTAL_ONLY ||
                snappingType == SnappingType.HORIZONTAL_AND_VERTICAL) {
            _horizontalUnscaledSnappingInterval = pixelWidth;
            // Scaled with the current total scale, so calling this while zoomed keeps snapping
            // consistent with the zoom.
            _horizontalScaledSnappingInterval =
                    Math.round(_horizontalUnscaledSnappingInterval * _childScale);
        } else {
            _horizontalUnscaledSnappingInterval = _horizontalScaledSnappingInterval = 0;
        }

        if (snappingType == SnappingType.VERTICAL_ONLY ||
                snappingType == SnappingType.HORIZONTAL_AND_VERTICAL) {
            _verticalUnscaledSnappingInterval = pixelHeight;
            _verticalScaledSnappingInterval =
                    Math.round( _verticalUnscaledSnappingInterval * _childScale);
        } else {
            _verticalUnscaledSnappingInterval = _verticalScaledSnappingInterval = 0;
        }

        // The content stores the sizes and posts a layout. updateScrollLimits then uses the
        // current measured size with the new content size.
        _scrollContent.setDimensionsOfScrollableContent(
                pixelWidth, horizontalCount, pixelHeight, verticalCount);
        updateScrollLimits();
    }

    /**
     * The axis directions come from doScroll or onGestureEnd. startSnap does nothing when both
     * deltas are 0.
     */
    private void snapToSnappingIntervalInCurrentDirection() {
        int dx = getDeltaToSnappingInterval(_currentXDirection);
        int dy = getDeltaToSnappingInterval(_currentYDirection);
        startSnap(getScrollX(), getScrollY(), dx, dy);

        // Reset the current direction. This doesn't mean that there isn't any movement or that the
        // view will not start moving in the next gesture.
        resetScrollDirection();
    }

    public boolean isSnappingBoundaryIntersectingViewportRegions(ViewportRegion... regions) {
        // Tests the current viewport. The private overload also lets onFling test the gesture's
        // start position.
        return isSnappingBoundaryIntersectingViewportRegions(getScrollX(), getScrollY(), regions);
    }

    private boolean isSnappingBoundaryIntersectingViewportRegions(
            int startX, int startY, ViewportRegion... regions) {
        // The viewport spans from startX to endX, exclusive of endX.
        int endX = startX + getWidth();
        int endY = startY + getHeight();

        // Correct coordinates when we are out of the bounds to the left or top.
        if (startX < 0) startX -= _horizontalScaledSnappingInterval;
        if (endX < 0) endX -= _horizontalScaledSnappingInterval;
        if (startY < 0) startY -= _verticalScaledSnappingInterval;
        if (endY < 0) endY -= _verticalScaledSnappingInterval;

        for (ViewportRegion region : regions) {
            switch (region) {
                // True when the left edge lies exactly on a chunk boundary. Without an interval,
                // it is true only at the content's minimum.
                case LEFT:
                    if (isPositionOnSnappingInterval(
                            startX, _horizontalScaledSnappingInterval, _minContentScrollX)) {
                        return true;
                    }
                    break;
                // Passing interval 0 makes only the content edge count, even when chunks exist.
                case LEFT_CONTENT_ONLY:
                    if (isPositionOnSnappingInterval(startX, 0, _minContentScrollX)) return true;
                    break;
                case RIGHT:
                    // The right edge is compared with the content's right edge, which is the
                    // maximum scroll plus the view width.
                    if (isPositionOnSnappingInterval(endX, _horizontalScaledSnappingInterval,
                            _maxContentScrollX + getWidth())) return true;
                    break;
                case RIGHT_CONTENT_ONLY:
                    if (isPositionOnSnappingInterval(endX, 0, _maxContentScrollX + getWidth())) return true;
                    break;
                case TOP:
                    if (isPositionOnSnappingInterval(startY, _verticalScaledSnappingInterval, _minContentScrollY)) return true;
                    break;
                case TOP_CONTENT_ONLY:
                    if (isPositionOnSnappingInterval(startY, 0, _minContentScrollY)) return true;
                    break;
                case BOTTOM:
                    if (isPositionOnSnappingInterval(endY, _verticalScaledSnappingInterval, _maxContentScrollY + getHeight())) return true;
                    break;
                case BOTTOM_CONTENT_ONLY:
                    if (isPositionOnSnappingInterval(endY, 0, _maxContentScrollY + getHeight())) return true;
                    break;
                // True when a chunk boundary lies strictly inside the viewport. The +1 and -1 keep
                // edges lying exactly on a boundary from counting. Example with interval 1000 and
                // width 1000: startX 0 gives indexes 0 and 0, so false; startX 500 gives 0 and 1,
                // so true.
                case INNER_HORIZONTAL: {
                    int lowerIndex, upperIndex;
                    if (_horizontalScaledSnappingInterval == 0) {
                        // Without a snapping interval, compare against the content bounds.
                        int minX = _minContentScrollX;
                        int maxX = _maxContentScrollX + getWidth();

                        // Without an interval, each edge gets -1, 0 or 1 for lying before, inside
                        // or after the content range. The region counts as intersecting when the
                        // edges fall in different bands.
                        lowerIndex = startX < minX ? -1 : startX > maxX ? 1 : 0;
                        upperIndex = endX < minX ? -1 : endX > maxX ? 1 : 0;
                    } else {
                        lowerIndex = (startX + 1) / _horizontalScaledSnappingInterval;
                        upperIndex = (endX - 1) / _horizontalScaledSnappingInterval;
                    }
                    if (lowerIndex != upperIndex) return true;
                    break;
                }
                case INNER_VERTICAL: {
                    int lowerIndex, upperIndex;
                    if (_verticalScaledSnappingInterval == 0) {
                        // Without a snapping interval, compare against the content bounds.
                        int minY = _minContentScrollY;
                        int maxY = _maxContentScrollY + getHeight();

                        lowerIndex = startY < minY ? -1 : startY > maxY ? 1 : 0;
                        upperIndex = endY < minY ? -1 : endY > maxY ? 1 : 0;
                    } else {
                        lowerIndex = (startY + 1) / _verticalScaledSnappingInterval;
                        upperIndex = (endY - 1) / _verticalScaledSnappingInterval;
                    }
                    if (lowerIndex != upperIndex) return true;
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unexpected ViewportRegion: " + region);
            }
        }
        return false;
    }

    /**
     * A zero interval falls back to equality with alternativeInterval. Otherwise the position must
     * be an exact multiple, for example 3000 % 1500 == 0.
     */
    private boolean isPositionOnSnappingInterval(
            int startPosition, int snappingInterval, int alternativeInterval) {
        return (snappingInterval == 0 && startPosition == alternativeInterval) ||
                (snappingInterval != 0 && startPosition % snappingInterval == 0);
    }

    /**
     * Returns the pixel distance to scroll on the axis named by direction. A position outside the
     * content takes precedence and is pulled back inside. Otherwise the direction decides. NONE,
     * or an axis with no interval, yields 0.
     */
    public int getDeltaToSnappingInterval(Direction direction) {
        int delta = 0;

        if (direction == Direction.NONE) {
            // No movement.
        } else {
            // Check first if we are beyond content limits.
            delta = getDeltaToContentScrollBounds(direction);
            // Snapping within chunks runs only when the position is already inside the content
            // bounds.
            if (delta == 0) {
                // Snap only if no edges are intersected.
                int startX = -1, startY = -1, xRemainder = -1, yRemainder = -1;

                switch (direction) {
                    case RIGHT:
                    case LEFT:
                    case NEAREST_HORIZONTAL:
                        if (_horizontalScaledSnappingInterval == 0) return 0;
                        startX = getScrollX();
                        // Java remainder. Inside the content the position is at least 0, so the
                        // remainder is not negative here.
                        xRemainder = startX % _horizontalScaledSnappingInterval;
                        break;
                    case UP:
                    case DOWN:
                    case NEAREST_VERTICAL:
                        if (_verticalScaledSnappingInterval == 0) return 0;
                        startY = getScrollY();
                        yRemainder = startY % _verticalScaledSnappingInterval;
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported direction: " + direction);
                }

                switch (direction) {
                    // Past the chunk limit, the view returns to it. Otherwise, if it straddles a
                    // boundary, it advances until its left edge meets the next boundary. Example:
                    // interval 1000, scrollX 1300, remainder 300, delta +700, target 2000.
                    case RIGHT:
                        // This is outside our scrollbounds.
                        if (startX > _maxScrollX) {
                            delta = _maxScrollX - startX;
                        } else {
                            delta = isSnappingBoundaryIntersectingViewportRegions(
                                    ViewportRegion.INNER_HORIZONTAL) && startX < _maxScrollX ?
                                    _horizontalScaledSnappingInterval - xRemainder : delta;
                        }
                        break;
                    case LEFT:
                        // Outside our scroll bounds.
                        if (startX < _minScrollX) {
                            delta = _minScrollX - startX;
                        } else {
                            // Aligns the viewport's right edge with the boundary above the current
                            // chunk start. Example: interval 1000, width 800, scrollX 1300 gives
                            // 1000 - 800 - 300 = -100, target 1200, right edge 2000.
                            delta = isSnappingBoundaryIntersectingViewportRegions(
                                    ViewportRegion.INNER_HORIZONTAL) && startX > _minScrollX ?
                                    _horizontalScaledSnappingInterval - getWidth() - xRemainder : delta;
                        }
                        break;
                    case NEAREST_HORIZONTAL:
                        // Already exactly on a boundary, so there is nothing to do.
                        if (xRemainder == 0) {
                            delta = 0;
                        } else {
                            delta = getDeltaToNearestHorizontalSnappingInterval();
                        }
                        break;
                    case UP:
                        if (startY < _minScrollY) {
                            delta = _minScrollY - startY;
                        } else {
                            // The vertical counterpart of LEFT: the bottom edge is aligned with
                            // the boundary. Example: interval 1000, height 600, scrollY 1300 gives
                            // -100, target 1200, bottom edge 1800.
                            delta = isSnappingBoundaryIntersectingViewportRegions(
                                    ViewportRegion.INNER_VERTICAL) && startY > _minScrollY ?
                                    _verticalScaledSnappingInterval - getHeight() - yRemainder : delta;
                        }
                        break;
                    case DOWN:
                        if (startY > _maxScrollY) {
                            delta = _maxScrollY - startY;
                        } else {
                            // The vertical counterpart of RIGHT: the top edge moves to the next
                            // boundary.
                            delta = isSnappingBoundaryIntersectingViewportRegions(
                                    ViewportRegion.INNER_VERTICAL) && startY < _maxScrollY ?
                                    _verticalScaledSnappingInterval - yRemainder : delta;
                        }
                        break;
                    case NEAREST_VERTICAL:
                        if (yRemainder == 0) {
                            delta = 0;
                        } else {
                            delta = getDeltaToNearestVerticalSnappingInterval();
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported direction: " + direction);
                }
            }
        }
        return delta;
    }

    /**
     * Distance back into the content range on the direction's axis, or 0 when inside. Example:
     * maximum 2000, scrollY 2150 gives -150.
     */
    private int getDeltaToContentScrollBounds(Direction direction) {
        int delta = 0;
        switch (direction) {
            case RIGHT:
            case LEFT:
            case NEAREST_HORIZONTAL:
                int startX = getScrollX();
                if (startX < _minContentScrollX) {
                    delta = _minContentScrollX - startX;
                } else if (startX > _maxContentScrollX) {
                    delta = _maxContentScrollX - startX;
                }
                break;
            case UP:
            case DOWN:
            case NEAREST_VERTICAL:
                int startY = getScrollY();
                if (startY < _minContentScrollY) {
                    delta = _minContentScrollY - startY;
                } else if (startY > _maxContentScrollY) {
                    delta = _maxContentScrollY - startY;
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported direction: " + direction);
        }
        return delta;
    }

    /**
     * Called only when the vertical interval is non-zero. The choice depends on where the viewport
     * centre falls in the current chunk. Example: interval 1000, height 600. scrollY 1100:
     * remainder 100, centre 400, so -100. scrollY 1300: centre 600, so 1000 - 600 - 300 = +100,
     * which aligns the bottom with 2000. scrollY 1800: centre 1100 is past the chunk, so +200.
     */
    private int getDeltaToNearestVerticalSnappingInterval() {
        int startY = getScrollY();
        int yRemainder = startY % _verticalScaledSnappingInterval;
        int deltaY = 0;
        int center = yRemainder + getHeight() / 2;
        if (center > _verticalScaledSnappingInterval / 2) {
            if (center > _verticalScaledSnappingInterval) {
                // Snap to the next interval.
                deltaY = _verticalScaledSnappingInterval - yRemainder;
            } else {
                // The next interval is the boundary of the chunk height so align with the bottom.
                deltaY = _verticalScaledSnappingInterval - getHeight() - yRemainder;
            }
        } else {
            if (yRemainder > _verticalScaledSnappingInterval / 2) {
                // The next interval is closest.
                deltaY = _verticalScaledSnappingInterval - yRemainder;
            } else {
                deltaY = -yRemainder;
            }
        }

        // The final clamp keeps the target inside the content range whatever branch was chosen.
        int targetY = startY + deltaY;
        if (targetY > _maxContentScrollY) {
            deltaY = _maxContentScrollY - startY;
        } else if (targetY < _minContentScrollY) {
            deltaY = _minContentScrollY - startY;
        }
        return deltaY;
    }

    /**
     * Mirrors the vertical version on the x axis, using width and the horizontal interval.
     */
    private int getDeltaToNearestHorizontalSnappingInterval() {
        int startX = getScrollX();
        int xRemainder = startX % _horizontalScaledSnappingInterval;
        int deltaX = 0;
        int center = xRemainder + getWidth() / 2;
        if (center > _horizontalScaledSnappingInterval / 2) {
            if (center > _horizontalScaledSnappingInterval) {
                // Snap to the next interval.
                deltaX = _horizontalScaledSnappingInterval - xRemainder;
            } else {
                // The next interval is the boundary of the chunk width so align with the right.
                deltaX = _horizontalScaledSnappingInterval - getWidth() - xRemainder;
            }
        } else {
            if (xRemainder > _horizontalScaledSnappingInterval / 2) {
                // The right is closest (the next interval).
                deltaX = _horizontalScaledSnappingInterval - xRemainder;
            } else {
                // The left is closest.
                deltaX = -xRemainder;
            }
        }

        // Clamps the target into the horizontal content range.
        int targetX = startX + deltaX;
        if (targetX > _maxContentScrollX) {
            deltaX = _maxContentScrollX - startX;
        } else if (targetX < _minContentScrollX) {
            deltaX = _minContentScrollX - startX;
        }
        return deltaX;
    }

    /**
     * The position recorded at onDown, at scale end or after a double tap. It is not the live
     * scroll position.
     */
    public int getScrollStartX() {
        return _onDownScrollPosition.x;
    }

    public int getScrollStartY() {
        return _onDownScrollPosition.y;
    }

    /**
     * Only the four plain directions are accepted. NONE and the NEAREST values throw.
     */
    public int getContentScrollLimit(Direction direction) {
        switch (direction) {
            case RIGHT: return _maxContentScrollX;
            case LEFT: return _minContentScrollX;
            case UP: return _minContentScrollY;
            case DOWN: return _maxContentScrollY;
        }
        throw new IllegalArgumentException("Unhandled direction " + direction);
    }

    public int getScrollLimit(Direction direction) {
        switch (direction) {
            case RIGHT: return _maxScrollX;
            case LEFT: return _minScrollX;
            case UP: return _minScrollY;
            case DOWN: return _maxScrollY;
        }
        throw new IllegalArgumentException("Unhandled direction " + direction);
    }
    /**
     * The override lasts only until the next updateScrollLimits, which runs on onDown, on layout
     * change, in setDimensionsOfScrollableContent and after scale changes.
     */
    public void setScrollLimit(Direction direction, int limit) {
        switch (direction) {
            case RIGHT: _maxScrollX = limit; break;
            case LEFT: _minScrollX = limit; break;
            case UP: _minScrollY = limit; break;
            case DOWN: _maxScrollY = limit; break;
            default: throw new IllegalArgumentException("Unhandled direction " + direction);
        }
    }

    /**
     * Content limits run from 0 to contentSize - viewSize, or to 0 when the content is smaller.
     * The chunk minimum is the start of the current chunk, or the previous chunk when the position
     * is exactly on a boundary. The chunk maximum places the viewport's far edge on the next
     * boundary. Example: interval 1000, width 800, scrollX 1300. The minimum is 1000; (800 + 1300)
     * % 1000 = 100, so the maximum is 1300 + 900 = 2200.
     */
    private void updateScrollLimits() {
        int startX = getScrollX();
        int startY = getScrollY();
        int xRemainder;
        int yRemainder;
        // Update content scroll limits.
        _minContentScrollX = 0;
        if (_horizontalScaledSnappingInterval > 0) {
            xRemainder = startX % _horizontalScaledSnappingInterval;
            _minScrollX = Math.max(
                    (xRemainder == 0 ? -_horizontalScaledSnappingInterval : -xRemainder) + startX,
                    _minContentScrollX);
        } else {
            _minScrollX = _minContentScrollX;
        }

        // The content maximum uses the measured width, while the chunk arithmetic uses the
        // laid-out width from getWidth.
        int w = getMeasuredWidth();
        _maxContentScrollX = Math.max(0, getContentWidth() - w);
        if (_horizontalScaledSnappingInterval > 0) {
            xRemainder = (getWidth() + startX) % _horizontalScaledSnappingInterval;
            _maxScrollX = Math.min(
                    (xRemainder == 0 ? _horizontalScaledSnappingInterval : _horizontalScaledSnappingInterval - xRemainder)
                            + startX, _maxContentScrollX);
        } else {
            _maxScrollX = _maxContentScrollX;
        }

        _minContentScrollY = 0;
        if (_verticalScaledSnappingInterval > 0) {
            yRemainder = startY % _verticalScaledSnappingInterval;
            _minScrollY = Math.max(
                    (yRemainder == 0 ? -_verticalScaledSnappingInterval : -yRemainder) + startY,
                    _minContentScrollY);
        } else {
            _minScrollY = _minContentScrollY;
        }

        int h = getMeasuredHeight();
        _maxContentScrollY = Math.max(0, getContentHeight() - h);
        if (_verticalScaledSnappingInterval > 0) {
            yRemainder = (getHeight() + startY) % _verticalScaledSnappingInterval;
            _maxScrollY = Math.min(
                    (yRemainder == 0 ? _verticalScaledSnappingInterval : _verticalScaledSnappingInterval - yRemainder)
                            + startY, _maxContentScrollY);
        } else {
            _maxScrollY = _maxContentScrollY;
        }

        // The furthest a rubber-band drag may go: half the view beyond each content edge. Example:
        // width 800 and maximum 1700 give an override of 2100.
        _minContentScrollXOverride = _minContentScrollX - getWidth() / 2;
        _maxContentScrollXOverride = _maxContentScrollX + getWidth() / 2;
        _minContentScrollYOverride = _minContentScrollY - getHeight() / 2;
        _maxContentScrollYOverride = _maxContentScrollY + getHeight() / 2;
    }

    /**
     * The content's left position in this view's visible coordinates, after the horizontal scroll
     * is subtracted.
     */
    public int getContentViewLeft() {
        return _scrollContent.getLeft() - getScrollX();
    }

    public boolean isScaled() {
        return _childScale != _anchorScalingFactor;
    }

    /**
     * Returns the content to the anchor scale. It converts the scroll position proportionally and
     * snaps it down to a boundary. Example: anchor 1.5, total scale 3, scrollX 3000. The factor
     * 0.5 gives 1500. The new interval is 1500, so 1500 is kept.
     */
    public void setScaleToDefault() {
        if (isScaled()) {
            DpsLog.d(DpsLogCategory.FOLIO_VIEW,
                    "Setting scroll view scaling factor back to the default value.");
            // The scale must be reset before we calculate the scroll coordinates further below.
            _scrollContent.setCurrentScale(_anchorScalingFactor);

            // The scroll position is in scaled units. This factor converts it to the
            // scroll coordinates after the scale is reset.
            float inverseScaleFactor = _anchorScalingFactor / _childScale;

            int targetX = Math.round(inverseScaleFactor * getScrollX());
            int targetY = Math.round(inverseScaleFactor * getScrollY());

            // Reset scrolling states.
            _scroller.forceFinished(true);
            _scale = 1.0f;
            _childScale = _anchorScalingFactor;
            _scrollContent.onScaleEnd();

            // A null viewport is sent to scalable children because the content is no longer
            // zoomed.
            for (int i = 0; i < _scrollContent.getChildCount(); ++i) {
                View v = _scrollContent.getChildAt(i);
                if (v instanceof IScalableContent) {
                    ((IScalableContent) v).setViewportWhenScaled(null, false);
                }
            }

            // Update scaled snap points.
            _horizontalScaledSnappingInterval = Math.round(_horizontalUnscaledSnappingInterval * _childScale);
            _verticalScaledSnappingInterval = Math.round(_verticalUnscaledSnappingInterval * _childScale);

            // Scroll to the position equivalent to the one before the scale reset,
            // aligned to the snapping intervals.
            if (_horizontalUnscaledSnappingInterval > 0) targetX -= targetX % _horizontalScaledSnappingInterval;
            if (_verticalUnscaledSnappingInterval > 0) targetY -= targetY % _verticalScaledSnappingInterval;

            scrollToWithoutScrollBars(targetX, targetY);

            // The scroll position is validated against the new scroll limits on the next layout change.
            _scrollToNearestBoundaryOnLayoutChange = true;
        }
    }

    /**
     * Takes unscaled coordinates and converts them with the chunk-exact scaling. It clamps them
     * when the view has been measured, then rounds down to a boundary. Example: chunk 1000, scale
     * 1.5, input 2300 gives 3450, which is rounded down to 3000.
     */
    public void scrollToScaledPosition(int startX, int startY) {
        int targetX = _scrollContent.getScaledScrollX(startX);
        int targetY = _scrollContent.getScaledScrollY(startY);

        // If this layout is uninitialized, then we need to scroll to the nearest boundary when
        // the layout is changed.
        if (getMeasuredWidth() == 0 || getMeasuredHeight() == 0) {
            // The limits are not valid before measurement, so clamping is deferred to the layout
            // listener.
            _scrollToNearestBoundaryOnLayoutChange = true;
        } else {
            targetX = Math.min(Math.max(targetX, _minContentScrollX), _maxContentScrollX);
            targetY = Math.min(Math.max(targetY, _minContentScrollY), _maxContentScrollY);
        }

        int remainderX = _horizontalScaledSnappingInterval > 0 ? targetX % _horizontalScaledSnappingInterval : 0;
        int remainderY = _verticalScaledSnappingInterval > 0 ? targetY % _verticalScaledSnappingInterval : 0;

        scrollToWithoutScrollBars(targetX - remainderX, targetY - remainderY);
    }

    public ViewGroup getContentView() {
        return _scrollContent;
    }

    /**
     * Listeners receive the new position in unscaled units, while the old position is passed
     * through as reported by View.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        int xUnscaled = _scrollContent.getUnscaledScrollX(l);
        int yUnscaled = _scrollContent.getUnscaledScrollY(t);
        for (ScrollListener scrollListener : _scrollListeners) {
            scrollListener.onScrollChanged(this, xUnscaled, yUnscaled, oldl, oldt);
        }
    }

    /**
     * These six overrides feed View's scroll-bar drawing: the range is the content size, the
     * extent is the view size and the offset is the scroll position.
     */
    @Override
    protected int computeHorizontalScrollRange() {
        return _scrollContent.getMeasuredWidth();
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return getMeasuredWidth();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return getScrollX();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return _scrollContent.getMeasuredHeight();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return getMeasuredHeight();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return getScrollY();
    }

    /**
     * Index of the chunk under an edge or under the centre of the viewport, based on the scaled
     * chunk size. The scaled chunk size must be non-zero because it is the divisor. Example: chunk
     * 1000, width 800, scrollX 1500. LEFT gives 1, RIGHT gives 2299 / 1000 = 2, and
     * INNER_HORIZONTAL gives centre 1900, so 1.
     */
    public int getChunkIndex(ViewportRegion region) {
        int scrollIndex = -1;
        int screenEndX, screenEndY;
        switch (region) {
            case LEFT:
                scrollIndex = Math.max(0, getScrollX() / _scrollContent.getScaledChunkWidth());
                break;
            case RIGHT:
                // The -1 keeps a right edge lying exactly on a boundary in the chunk to its left.
                screenEndX = getWidth() > 0 ? getScrollX() + getWidth() - 1 : getScrollX();
                screenEndX = screenEndX / _scrollContent.getScaledChunkWidth();
                // Fractional counts round up, so a count of 2.5 means three chunks and a last
                // index of 2.
                scrollIndex = Math.min((int) Math.ceil(_scrollContent.getHorizontalChunkCount()) - 1, screenEndX);
                break;
            case TOP:
                scrollIndex = Math.max(0, getScrollY() / _scrollContent.getScaledChunkHeight());
                break;
            case BOTTOM:
                screenEndY = getScrollY() + getHeight() - 1;
                screenEndY = screenEndY / _scrollContent.getScaledChunkHeight();
                scrollIndex = Math.min((int) Math.ceil(_scrollContent.getVerticalChunkCount()) - 1,
                        screenEndY);
                break;
            case INNER_HORIZONTAL:
                screenEndX = getWidth() > 0 ? getScrollX() + getWidth() / 2 : getScrollX();
                screenEndX = screenEndX / _scrollContent.getScaledChunkWidth();
                // Clamped into the range from 0 to the last chunk, so a viewport past either end
                // still yields a valid index.
                scrollIndex = Math.max(0, Math.min(
                        (int) Math.ceil(_scrollContent.getHorizontalChunkCount() - 1), screenEndX));
                break;
            case INNER_VERTICAL:
                screenEndY = getHeight() > 0 ? getScrollY() + getHeight() / 2 : getScrollY();
                screenEndY = screenEndY / _scrollContent.getScaledChunkHeight();
                scrollIndex = Math.max(0, Math.min(
                        (int) Math.ceil(_scrollContent.getVerticalChunkCount() - 1), screenEndY));
                break;
            default:
                throw new IllegalArgumentException("Unsupported region: " + region);
        }
        return scrollIndex;
    }

    /**
     * Returns the current viewport rect, aka the scrollx/y offsets, and the width/height
     * of this viewgroup.
     */
    private Rect getViewportRect() {
        int startX = getScrollX();
        int startY = getScrollY();
        int endX = startX + getWidth();
        int endY = startY + getHeight();

        return new Rect(startX, startY, endX, endY);
    }

    /**
     * Called by a parent with its own scale. The relative _scale is kept, so the total becomes
     * _scale * scale, and the scroll position is multiplied by the change ratio. Example: total 3
     * (1.5 × 2) becomes 4 when the parent sets 2, so scrollX 3000 becomes 4000. The anchor
     * argument is stored only when resetScaleAnchor is true, and viewport is not read.
     */
    @Override
    public void setScalingFactor(
            float anchorScalingFactor, float scale, Rect viewport, boolean resetScaleAnchor) {
        // Captured before _childScale changes, because the scroll position is rescaled by the
        // ratio of new to old.
        float origScale = _childScale;
        _parentScale = scale;
        _childScale = _scale * scale;
        _scrollContent.setCurrentScale(_childScale);

        if (resetScaleAnchor) {
            // Reset the anchor while scaling ends and replace it with the new anchor scaling factor.
            _anchorScalingFactor = anchorScalingFactor;
            _scrollContent.onScaleEnd();
        }

        // Update scaled snap points.
        _horizontalScaledSnappingInterval = Math.round(_horizontalUnscaledSnappingInterval * _childScale);
        _verticalScaledSnappingInterval = Math.round(_verticalUnscaledSnappingInterval * _childScale);

        // Rescale values.
        float prevScale = _childScale / origScale;
        int scrollX = Math.round(getScrollX() * prevScale);
        int scrollY = Math.round(getScrollY() * prevScale);
        if (getScrollX() != scrollX || getScrollY() != scrollY) {
            scrollToWithoutScrollBars(scrollX, scrollY);
        }

        // The scroll coordinates are validated only after the view is laid out again.
        _scrollToNearestBoundaryOnLayoutChange = true;
    }

    /**
     * Converts the given viewport into this view's coordinates with UiUtils and forwards it to
     * every scalable child of the content.
     */
    @Override
    public void setViewportWhenScaled(Rect viewport, boolean isMoving) {
        Rect relativeViewport = UiUtils.getRelativeViewportRect(this, viewport);
        // Pass the viewport on to the scalable child views.
        for (int i = 0; i < _scrollContent.getChildCount(); ++i) {
            View child = _scrollContent.getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setViewportWhenScaled(relativeViewport, isMoving);
            }
        }
    }

    /**
     * Only the content view itself becomes a direct child. Every other view is placed inside the
     * content, so it is scrolled and scaled with it. The other overloads below follow the same
     * rule.
     */
    @Override
    public void addView(View child) {
        if (_scrollContent == child) {
            super.addView(child);
        } else {
            _scrollContent.addView(child);
        }
    }

    @Override
    public void addView(View child, int index) {
        if (_scrollContent == child) {
            super.addView(child, index);
        } else {
            _scrollContent.addView(child, index);
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (_scrollContent == child) {
            super.addView(child, params);
        } else {
            _scrollContent.addView(child, params);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (_scrollContent == child) {
            super.addView(child, index, params);
        } else {
            _scrollContent.addView(child, index, params);
        }
    }

    @Override
    public void removeView(View child) {
        // Removal always targets the content's children.
        _scrollContent.removeView(child);
    }

    /**
     * Takes the spec sizes whatever their mode. The content is measured with AT_MOST specs, but
     * its own onMeasure sets its size from the scaled chunk data.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        _scrollContent.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        int contentHeight = _scrollContent.getMeasuredHeight();
        int contentWidth = _scrollContent.getMeasuredWidth();

        // Unscaled content of at most one chunk is laid out to the size of this view;
        // otherwise the content is at least as large as this view.
        int finalSizeX = !(_scale == 1.0f && _scrollContent.getHorizontalChunkCount() <= 1.0f)
                ? Math.max(width, contentWidth) : width;
        int finalSizeY = !(_scale == 1.0f && _scrollContent.getVerticalChunkCount() <= 1.0f)
                ? Math.max(height, contentHeight) : height;
        // The content always sits at the origin, and scrolling moves this view's scroll offset
        // rather than the child.
        _scrollContent.layout(0, 0, finalSizeX, finalSizeY);
    }

    /**
     * The scaled content width, never smaller than the view. Unscaled content of at most one chunk
     * counts as exactly the view width. Example: count 2, chunk 1000, scale 1.5 gives 3000.
     */
    public int getContentWidth() {
        final int width = getMeasuredWidth();
        int scaledContentWidth = _scrollContent.getScaledContentWidth();
        return !(_scrollContent.getHorizontalChunkCount() <= 1.0f) || _scale != 1.0f ?
                Math.max(width, scaledContentWidth) : width;
    }

    public int getContentHeight() {
        final int height = getMeasuredHeight();
        int scaledContentHeight = _scrollContent.getScaledContentHeight();
        return !(_scrollContent.getVerticalChunkCount() <= 1.0f) || _scale != 1.0f ?
                Math.max(height, scaledContentHeight) : height;
    }

    /**
     * View.scrollTo wakes the scroll bars. Disabling them for the call keeps programmatic scrolls
     * from flashing them, and they are re-allowed afterwards.
     */
    private void scrollToWithoutScrollBars(int x, int y) {
        setScrollBarsAllowed(false);
        scrollTo(x, y);
        setScrollBarsAllowed(true);
    }

    private void setScrollBarsAllowed(boolean allow) {
        // Does nothing until the view has a Handler, that is, until it is attached. In that case
        // _scrollBarsAllowed keeps its old value.
        if (_scrollBarsAllowed != allow && getHandler() != null) {
            _scrollBarsAllowed = allow;
            if (allow) {
                super.setVerticalScrollBarEnabled(_verticalScrollBarEnabled);
                super.setHorizontalScrollBarEnabled(_horizontalScrollBarEnabled);
            } else {
                super.setVerticalScrollBarEnabled(false);
                super.setHorizontalScrollBarEnabled(false);
            }

        }
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean enabled) {
        // The request is remembered and applied now only if bars are currently allowed. Otherwise
        // setScrollBarsAllowed applies it later.
        _verticalScrollBarEnabled = enabled;
        if (_scrollBarsAllowed) super.setVerticalScrollBarEnabled(_verticalScrollBarEnabled);
    }

    @Override
    public void setHorizontalScrollBarEnabled(boolean enabled) {
        _horizontalScrollBarEnabled = enabled;
        if (_scrollBarsAllowed) super.setHorizontalScrollBarEnabled(_horizontalScrollBarEnabled);
    }

    /**
     * Every position change, including each animation frame from computeScroll, passes through
     * here and updates the scroller mode and the motion flag.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        if (_scroller.isFinished()) {
            _scrollerMode = ScrollerMode.FINISHED;
        }
        if (_scroller.isFinished() && !_gestureActive) {
            _viewInMotion = false;
        } else if (!_viewInMotion) {
            _viewInMotion = true;
        }

        // Child views keep track of their viewport rect while the content is scaled.
        if (isScaled()) {
            setViewportWhenScaled(getViewportRect(), _viewInMotion);
        }
    }

    /**
     * Called by the framework during drawing. Because of short-circuiting, awakenScrollBars runs
     * only on the frame when the scroller has just finished. Another invalidation is posted while
     * frames remain.
     */
    @Override
    public void computeScroll() {
        if (!_scroller.isFinished()) {
            boolean more = _scroller.computeScrollOffset() || awakenScrollBars();

            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());

            if (more) UiUtils.postInvalidateWithCompatibility(this);
        }
    }

    /**
     * A zero delta on both axes starts nothing and leaves the mode unchanged.
     */
    private void startSnap(int startX, int startY, int dx, int dy) {
        if (dx != 0 || dy != 0) {
            _scrollerMode = ScrollerMode.SNAP;
            _scroller.startScroll(startX, startY, dx, dy, SNAP_DURATION);
            UiUtils.postInvalidateWithCompatibility(this);
        }
    }

    /**
     * Velocities follow scroll direction: positive values increase the scroll position. The fling
     * is confined to the given bounds with no overscroll.
     */
    private void startFling(int startX, int startY, int vx, int vy,
                            int minContentLeft, int maxContentRight,
                            int minContentTop, int maxContentBottom) {
        // Don't start a fling if we are already at the limit in the fling direction.
        if (!(vy < 0 && startY != minContentTop ||
                vy > 0 && startY != maxContentBottom ||
                vx < 0 && startX != minContentLeft ||
                vx > 0 && startX != maxContentRight)) {
            return;
        }

        // Ends any running snap, so the fling starts from the current position.
        _scroller.forceFinished(true);
        _scrollerMode = ScrollerMode.FLING;
        _scroller.fling(startX, startY, vx, vy,
                minContentLeft, maxContentRight, minContentTop, maxContentBottom, 0, 0);
        UiUtils.postInvalidateWithCompatibility(this);
    }

    @Override
    public boolean onUp(MotionEvent e) {
        onGestureEnd();
        return true;
    }

    public boolean isGestureActive() {
        return _gestureActive;
    }

    /**
     * The flag makes the body run once per gesture, even though both onUp and onFling call it. The
     * consumption decision and the exit point are reset for the next gesture. A pending layout
     * snap takes precedence over snapping here.
     */
    private void onGestureEnd() {
        if (_gestureActive) {
            _gestureActive = false;
            _forceConsumption = GestureConsumption.UNDECIDED;
            _viewExitPoint.clear();

            if (!_scrollToNearestBoundaryOnLayoutChange) {
                boolean shouldSnapVertically = isSnappingBoundaryIntersectingViewportRegions(
                        ViewportRegion.INNER_VERTICAL);
                boolean shouldSnapHorizontally = isSnappingBoundaryIntersectingViewportRegions(
                        ViewportRegion.INNER_HORIZONTAL);

                // Manhattan distance since the gesture began, measured in scaled pixels.
                int scrolledDistance = Math.abs(_onDownScrollPosition.x - getScrollX()) +
                        Math.abs(_onDownScrollPosition.y - getScrollY());

                // Check if we are currently inside any snapping intervals. If not, don't snap at all.
                if (!shouldSnapVertically) {
                    _currentYDirection = Direction.NONE;
                } else {
                    // Short or directionless moves snap to the nearest boundary. Example: with a
                    // threshold of 50, a 30-pixel drag to the right snaps to the nearest boundary
                    // rather than advancing.
                    if (_currentYDirection == Direction.NONE || scrolledDistance < SNAPPING_THRESHOLD) {
                        _currentYDirection = Direction.NEAREST_VERTICAL;
                    }
                }

                if (!shouldSnapHorizontally) {
                    _currentXDirection = Direction.NONE;
                } else {
                    if (_currentXDirection == Direction.NONE || scrolledDistance < SNAPPING_THRESHOLD) {
                        _currentXDirection = Direction.NEAREST_HORIZONTAL;
                    }
                }

                if (shouldSnapVertically || shouldSnapHorizontally) {
                    snapToSnappingIntervalInCurrentDirection();
                }
            }
        }
    }

    /**
     * Predicts, per axis, how far this view would move (delta) and how much of vec it would absorb
     * (consumed). It returns null when the parent should take the motion. The exit point is
     * checked first, then the rubber-band limits, then the per-gesture consumption decision.
     */
    @Override
    public ScrollDescriptor canScroll(Vector2D vec) {
        int[] location = new int[2];
        // Screen position, compared with exit points recorded earlier. A change means something
        // else has moved this view.
        getLocationOnScreen(location);
        int startX = getScrollX();
        int startY = getScrollY();
        int endX = startX + vec.x;
        int endY = startY + vec.y;

        boolean exceededX = false;
        boolean exceededY = false;

        ScrollDescriptor scrollDesc = new ScrollDescriptor();
        if (_viewExitPoint.isActive()) {
            if (_viewExitPoint.x != null) {
                // The view moved on screen after reaching its edge, so this axis must not scroll.
                if (_viewExitPoint.x.intValue() != location[0]) {
                    exceededX = true;
                }
                else if (_viewExitPoint.xDirection == Direction.LEFT && vec.x < 0 ||
                        _viewExitPoint.xDirection == Direction.RIGHT && vec.x > 0) {
                    _viewExitPoint.x = null;
                    _forceConsumption = GestureConsumption.UNBOUNDED;
                }
            }
            if (_viewExitPoint.y != null) {
                if (_viewExitPoint.y.intValue() != location[1]) {
                    exceededY = true;
                }
                else if (_viewExitPoint.yDirection == Direction.DOWN && vec.y < 0 ||
                        _viewExitPoint.yDirection == Direction.UP && vec.y > 0) {
                    _viewExitPoint.y = null;
                    _forceConsumption = GestureConsumption.UNBOUNDED;
                }
            }
        }
        int nearX;
        if (!exceededX) {
            // Allow rubberize-like deltas when beyond reasonable limits.
            if (endX > _maxScrollX) {
                // Halves the motion past the chunk limit and caps it at the override. Example:
                // _maxScrollX 1000, startX 1000, vec.x 100 gives nearX 1050, a delta of 50 and 100
                // consumed. Once past the limit, each step moves by half of vec.x.
                if (_horizontalOverscrollType == OverscrollType.DISTANCE_HALF ||
                        endX < _maxContentScrollX) {
                    // Calculate a diminished position delta.
                    nearX = startX > _maxScrollX ? endX - vec.x / 2 :
                            _maxScrollX + (endX - _maxScrollX) / 2;
                    nearX = nearX > _maxContentScrollXOverride ? _maxContentScrollXOverride : nearX;
                    scrollDesc.delta.x = nearX - startX;
                    scrollDesc.consumed.x = vec.x;
                } else {
                    // With NONE at the content edge, the view stops at the limit and consumes only
                    // what it actually moves, leaving the rest for the parent.
                    nearX = _maxScrollX;
                    scrollDesc.delta.x = nearX - startX;
                    scrollDesc.consumed.x = scrollDesc.delta.x;
                }
            } else if (endX < _minScrollX) {
                if (_horizontalOverscrollType == OverscrollType.DISTANCE_HALF ||
                        endX > _minContentScrollX) {
                    nearX = startX < _minScrollX ? endX - vec.x / 2 :
                            _minScrollX + (endX - _minScrollX) / 2;
                    nearX = nearX < _minContentScrollXOverride ? _minContentScrollXOverride : nearX;
                    scrollDesc.delta.x = nearX - startX;
                    scrollDesc.consumed.x = vec.x;
                } else {
                    nearX = _minScrollX;
                    scrollDesc.delta.x = nearX - startX;
                    scrollDesc.consumed.x = scrollDesc.delta.x;
                }
            } else {
                nearX = startX + vec.x;
                scrollDesc.delta.x = nearX - startX;
                scrollDesc.consumed.x = scrollDesc.delta.x;
            }
        } else {
            // The blocked axis does not move.
            nearX = startX;
            scrollDesc.delta.x = nearX - startX;
        }
        int nearY;
        if (!exceededY) {
            // Allow rubberize-like deltas when beyond reasonable limits.
            if (endY > _maxScrollY) {
                if (_verticalOverscrollType == OverscrollType.DISTANCE_HALF ||
                        endY < _maxContentScrollY) {
                    nearY = startY > _maxScrollY ? endY - vec.y / 2 :
                            _maxScrollY + (endY - _maxScrollY) / 2;
                    nearY = nearY > _maxContentScrollYOverride ?
                            _maxContentScrollYOverride : nearY;
                    scrollDesc.delta.y = nearY - startY;
                    scrollDesc.consumed.y = vec.y;
                } else {
                    nearY = _maxScrollY;
                    scrollDesc.delta.y = nearY - startY;
                    scrollDesc.consumed.y = scrollDesc.delta.y;
                }
            } else if (endY < _minScrollY) {
                if (_verticalOverscrollType == OverscrollType.DISTANCE_HALF ||
                        endY > _minContentScrollY) {
                    nearY = startY < _minScrollY ?
                            endY - vec.y / 2 :
                            _minScrollY + (endY - _minScrollY) / 2;
                    nearY = nearY < _minContentScrollYOverride ?
                            _minContentScrollYOverride : nearY;
                    scrollDesc.delta.y = nearY - startY;
                    scrollDesc.consumed.y = vec.y;
                } else {
                    nearY = _minScrollY;
                    scrollDesc.delta.y = nearY - startY;
                    scrollDesc.consumed.y = scrollDesc.delta.y;
                }
            } else {
                nearY = startY + vec.y;
                scrollDesc.delta.y = nearY - startY;
                scrollDesc.consumed.y = scrollDesc.delta.y;
            }
        } else {
            nearY = startY;
            scrollDesc.delta.y = nearY - startY;
        }

        // Decide whether this view or its parent consumes the gesture. Once decided, the
        // decision is kept until the gesture ends.
        if (_forceConsumption == GestureConsumption.SELF) {
            scrollDesc.consumed.x = vec.x;
            scrollDesc.consumed.y = vec.y;
        } else if (_forceConsumption == GestureConsumption.PARENT) {
            return null;
        }
        // When not everything was consumed, the dominant axis decides. The cross axis is fully
        // consumed but does not move. The gesture belongs to this view if it can move on the
        // dominant axis, and to the parent otherwise. A zero vector gives NONE and leaves the
        // decision open.
        if ((_forceConsumption == GestureConsumption.UNDECIDED ||
                _forceConsumption == GestureConsumption.UNBOUNDED) &&
                !scrollDesc.consumed.equals(vec)) {
            Direction direction = getPrimaryScrollDirection(vec);
            switch (direction) {
                case RIGHT:
                case LEFT:
                    scrollDesc.consumed.y = vec.y;
                    scrollDesc.delta.y = 0;
                    if (scrollDesc.delta.x != 0) {
                        _forceConsumption = GestureConsumption.SELF;
                    } else {
                        _forceConsumption = GestureConsumption.PARENT;
                    }
                    break;
                case UP:
                case DOWN:
                    scrollDesc.consumed.x = vec.x;
                    scrollDesc.delta.x = 0;
                    if (scrollDesc.delta.y != 0) {
                        _forceConsumption = GestureConsumption.SELF;
                    } else {
                        _forceConsumption = GestureConsumption.PARENT;
                    }
                    break;
            }
        } else if (_forceConsumption == GestureConsumption.UNDECIDED) {
            _forceConsumption = GestureConsumption.SELF;
        }

        // Nothing consumed and no movement: this view doesn't scroll.
        if (scrollDesc.consumed.equals(0, 0) && scrollDesc.delta.equals(0, 0)) {
            // Records where the view stalled at an edge, so later moves can be limited around that
            // screen position.
            updateExitPoint(startX, startY, location[0], location[1], vec);
            scrollDesc = null;
        }

        return scrollDesc;
    }

    /**
     * Records the screen position for an axis only when that axis is moving, spans a non-empty
     * chunk range, has no exit point yet, does not overscroll, and sits at one of its chunk
     * limits. The direction stored is LEFT or DOWN for positive motion and RIGHT or UP otherwise.
     */
    private void updateExitPoint(int startX, int startY, int startScreenX, int startScreenY, Vector2D vec) {
        if (vec.x != 0 && _minScrollX != _maxScrollX && _viewExitPoint.x == null &&
                _horizontalOverscrollType == OverscrollType.NONE &&
                (startX == _maxScrollX || startX == _minScrollX)) {
            _viewExitPoint.x = startScreenX;
            if (vec.x > 0) {
                _viewExitPoint.xDirection = Direction.LEFT;
            } else {
                _viewExitPoint.xDirection = Direction.RIGHT;
            }
        }
        if (vec.y != 0 && _minScrollY != _maxScrollY && _viewExitPoint.y == null &&
                _verticalOverscrollType == OverscrollType.NONE &&
                (startY == _maxScrollY || startY == _minScrollY)) {
            _viewExitPoint.y = startScreenY;
            if (vec.y > 0) {
                _viewExitPoint.yDirection = Direction.DOWN;
            } else {
                _viewExitPoint.yDirection = Direction.UP;
            }
        }
    }

    /**
     * While an exit point is set, any vector component that would carry the view's screen position
     * across it is replaced with the distance between the current location and the exit point.
     */
    @Override
    public Vector2D allowScroll(Vector2D vec) {
        if (_viewExitPoint.isActive()) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            Vector2D newVec = new Vector2D(vec);

            if (_viewExitPoint.x != null) {
                if (vec.x < 0) {
                    // Limit the movement so the view doesn't pass its exit point.
                    if (location[0] - vec.x > _viewExitPoint.x && _viewExitPoint.xDirection == Direction.LEFT) {
                        newVec.x = location[0] - _viewExitPoint.x;
                    }
                } else if (vec.x > 0) {
                    if (location[0] - vec.x < _viewExitPoint.x && _viewExitPoint.xDirection == Direction.RIGHT) {
                        newVec.x = location[0] - _viewExitPoint.x;
                    }
                }
            }
            if (_viewExitPoint.y != null) {
                if (vec.y < 0) {
                    if (location[1] - vec.y > _viewExitPoint.y && _viewExitPoint.yDirection == Direction.DOWN) {
                        newVec.y = location[1] - _viewExitPoint.y;
                    }
                } else if (vec.y > 0) {
                    if (location[1] - vec.y < _viewExitPoint.y && _viewExitPoint.yDirection == Direction.UP) {
                        newVec.y = location[1] - _viewExitPoint.y;
                    }
                }
            }

            // The original instance is returned when no component changed.
            if (!vec.equals(newVec)) {
                vec = newVec;
            }
        }
        return vec;
    }

    /**
     * Applies one scroll step and returns how much of vec it absorbed. It records the direction
     * for the end-of-gesture snap, then scrolls to the position computed from consumed before any
     * doubling.
     */
    @Override
    public Vector2D doScroll(Vector2D vec, Vector2D delta, ScrollDescriptor scrollDesc) {
        if (!_gestureActive) {}

        Vector2D consumed = new Vector2D(vec.x, vec.y);
        // On the minor axis, motion is cancelled when the viewport edge already lies on a boundary
        // in that direction. This keeps mostly vertical drags from sliding across chunks.
        if (Math.abs(vec.x) < Math.abs(vec.y)) {
            if (vec.x > 0 && isSnappingBoundaryIntersectingViewportRegions(ViewportRegion.RIGHT)) {
                consumed.x = 0;
            } else if (vec.x < 0 && isSnappingBoundaryIntersectingViewportRegions(ViewportRegion.LEFT)) {
                consumed.x = 0;
            }
        } else {
            if (vec.y > 0 && isSnappingBoundaryIntersectingViewportRegions(ViewportRegion.BOTTOM)) {
                consumed.y = 0;
            } else if (vec.y < 0 && isSnappingBoundaryIntersectingViewportRegions(ViewportRegion.TOP)) {
                consumed.y = 0;
            }
        }

        int startX = getScrollX();
        int startY = getScrollY();
        int endX = startX + consumed.x;
        int endY = startY + consumed.y;

        // Allow rubberize-like deltas when beyond reasonable limits.
        if (endX > _maxScrollX) {
            if (_horizontalOverscrollType == OverscrollType.DISTANCE_HALF ||
                    endX < _maxContentScrollX) {
                // Doubling mirrors the halving in canScroll, so the reported consumption matches
                // the finger. Example: limit 1000, startX 980, consumed 60, endX 1040, xDiff 20,
                // so 20 + 40 × 2 = 100. canScroll turns a vec of 100 into a delta of 20 + 80 / 2 =
                // 60.
                if (startX < _maxScrollX) {
                    int xDiff = _maxScrollX - startX;
                    consumed.x = xDiff + (consumed.x - xDiff) * 2;
                } else {
                    consumed.x *= 2;
                }
            }
        } else if (endX < _minScrollX &&
                (_horizontalOverscrollType == OverscrollType.DISTANCE_HALF ||
                        endX > _minContentScrollX)) {
            if (startX > _minScrollX) {
                int xDiff = _minScrollX - startX;
                consumed.x = xDiff + (consumed.x - xDiff) * 2;
            } else {
                consumed.x *= 2;
            }
        }
        if (endY > _maxScrollY) {
            if (_verticalOverscrollType == OverscrollType.DISTANCE_HALF ||
                    endY < _maxContentScrollY) {
                if (startY < _maxScrollY) {
                    int yDiff = _maxScrollY - startY;
                    consumed.y = yDiff + (consumed.y - yDiff) * 2;
                } else {
                    consumed.y *= 2;
                }
            }
        } else if (endY < _minScrollY &&
                (_verticalOverscrollType == OverscrollType.DISTANCE_HALF ||
                        endY > _minContentScrollY)) {
            if (startY > _minScrollY) {
                int yDiff = _minScrollY - startY;
                consumed.y = yDiff + (consumed.y - yDiff) * 2;
            } else {
                consumed.y *= 2;
            }
        }

        // When the caller passes the delta that canScroll predicted, the consumption canScroll
        // reported is used instead.
        if (vec.equals(scrollDesc.delta)) {
            consumed.x = scrollDesc.consumed.x;
            consumed.y = scrollDesc.consumed.y;
        }

        // Only a non-zero move changes the recorded direction, so pauses keep the last direction.
        if (endX > startX) {
            _currentXDirection = Direction.RIGHT;
        } else if (endX < startX) {
            _currentXDirection = Direction.LEFT;
        }

        if (endY > startY) {
            _currentYDirection = Direction.DOWN;
        } else if (endY < startY) {
            _currentYDirection = Direction.UP;
        }

        // When this axis absorbed the whole requested delta, the view has left its edge, so its
        // exit point is dropped.
        if (delta.x != 0 && delta.x == consumed.x) _viewExitPoint.x = null;
        if (delta.y != 0 && delta.y == consumed.y) _viewExitPoint.y = null;
        if (_forceConsumption == GestureConsumption.SELF) {
            consumed.x = delta.x;
            consumed.y = delta.y;
        }
        // The finger overrides any running fling or snap animation.
        _scroller.abortAnimation();
        int[] location = new int[2];
        // Read before scrolling, so any exit point records where the view stood when it stalled.
        getLocationOnScreen(location);
        scrollTo(endX, endY);
        updateExitPoint(endX, endY, location[0], location[1], delta);
        return consumed;
    }

    /**
     * Ties go to the horizontal axis, so (3, -3) gives RIGHT. The zero vector gives NONE.
     */
    private Direction getPrimaryScrollDirection(Vector2D vec) {
        if ((float) Math.abs(vec.x) >= Math.abs(vec.y)) {
            if (vec.x > 0) {
                return Direction.RIGHT;
            } else if (vec.x < 0) {
                return Direction.LEFT;
            }
        } else {
            if (vec.y > 0) {
                return Direction.DOWN;
            } else if (vec.y < 0) {
                return Direction.UP;
            }
        }
        return Direction.NONE;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        if (!_gestureActive) {}

        // Captured before onGestureEnd resets the consumption state.
        boolean exit = _forceConsumption == GestureConsumption.SELF;
        onGestureEnd();

        // onGestureEnd may have just started a snap. In that case the snap wins and no fling
        // starts.
        if (_scroller.isFinished()) {
            int startX = getScrollX();
            int startY = getScrollY();
            int minimumScrollX = _minScrollX;
            int maximumScrollX = _maxScrollX;
            int minimumScrollY = _minScrollY;
            int maximumScrollY = _maxScrollY;

            // If the gesture started on a snap point, the fling is limited to that point.
            int tx = _onDownScrollPosition.x;
            int ty = _onDownScrollPosition.y;
            boolean startedOnLeftSnapPoint = isSnappingBoundaryIntersectingViewportRegions(
                    tx, ty, ViewportRegion.LEFT);
            boolean startedOnRightSnapPoint = isSnappingBoundaryIntersectingViewportRegions(
                    tx, ty, ViewportRegion.RIGHT);
            boolean startedOnTopSnapPoint = isSnappingBoundaryIntersectingViewportRegions(
                    tx, ty, ViewportRegion.TOP);
            boolean startedOnBottomSnapPoint = isSnappingBoundaryIntersectingViewportRegions(
                    tx, ty, ViewportRegion.BOTTOM);

            // A gesture that began with an edge on a boundary may not fling past that start.
            // Example: left edge at 2000 on a boundary fixes the minimum at 2000.
            minimumScrollX = startedOnLeftSnapPoint ? tx : minimumScrollX;
            maximumScrollX = startedOnRightSnapPoint ? tx : maximumScrollX;
            minimumScrollY = startedOnTopSnapPoint ? ty : minimumScrollY;
            maximumScrollY = startedOnBottomSnapPoint ? ty : maximumScrollY;
            // Velocities are negated because finger motion is opposite to scroll motion.
            startFling(startX, startY, (int) -vx, (int) -vy,
                    minimumScrollX, maximumScrollX,
                    minimumScrollY, maximumScrollY);
        }
        return exit || !_scroller.isFinished();
    }

    /**
     * Stops any animation where it is, without jumping to its end.
     */
    public void finishAnimation() {
        _scroller.forceFinished(true);
        _scrollerMode = ScrollerMode.FINISHED;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        _gestureActive = true;
        // A finger takes precedence over any pending layout-driven snap.
        _scrollToNearestBoundaryOnLayoutChange = false;
        // Once attached, bars may appear during the user's own scrolling.
        setScrollBarsAllowed(true);
        // A running snap jumps to its final position.
        if (!_scroller.isFinished() && _scrollerMode == ScrollerMode.SNAP) {
            // A snap in progress completes instantly, while a fling just stops where it is.
            scrollTo(_scroller.getFinalX(), _scroller.getFinalY());
        }
        _scroller.forceFinished(true);
        _scrollerMode = ScrollerMode.FINISHED;

        updateGestureStartVariables();
        return true;
    }

    /**
     * Called when a new gesture commences and after a scaling change.
     */
    private void updateGestureStartVariables() {
        // The limits are computed around this position, so the chunk bounds enclose the chunk
        // where the gesture starts.
        _onDownScrollPosition.set(getScrollX(), getScrollY());
        updateScrollLimits();
    }

    public void setScalingEnabled(boolean enabled) {
        _enableScaling.set(enabled);
    }

    public void setDoubletapEnabled(boolean enabled) { _enableDoubleTap.set(enabled); }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // The event is not processed here.
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        boolean res = false;

        if (_enableDoubleTap.get() && e.getAction() == MotionEvent.ACTION_UP) {
            if (_scale == 1) {
                // Zoom in.
                _scrollContent.setOnScaleBeginFocus(
                        e.getRawX(), e.getRawY(), getScrollX(), getScrollY());
                scaleTo(2);
                updateGestureStartVariables();
                // Marks the new scale as the anchor, so later scroll positions around a focus
                // point are computed from it.
                _scrollContent.onScaleEnd();
            } else {
                // Zoom out.
                _scrollContent.setOnScaleBeginFocus(
                        e.getRawX(), e.getRawY(), getScrollX(), getScrollY());
                scaleTo(1);
                updateGestureStartVariables();
                _scrollContent.onScaleEnd();
            }

            // The next layout clamps and snaps the zoomed position into the new limits.
            _scrollToNearestBoundaryOnLayoutChange = true;

            res = true;
        }

        return res;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        boolean res = false;
        if (!_enableScaling.get()) {
            // Mark the transaction so that onScale() and onScaleEnd() ignore this scale gesture.
            _scaleTransactionStarted = true;
        } else {
            if (!_gestureActive) {}
            resetScrollDirection();
            DpsLog.d(DpsLogCategory.GESTURE, "SCROLLVIEW2D starting Scale: Focus [%f, %f]; scroll: [%d, %d].",
                    detector.getFocusX(), detector.getFocusY(), getScrollX(), getScrollY());
            // Take note of the scaling focus and scroll position at the start of the scale.
            _scrollContent.setOnScaleBeginFocus(detector.getFocusX(), detector.getFocusY(), getScrollX(), getScrollY());

            // A pinch claims the gesture, so canScroll does not hand it to the parent.
            _forceConsumption = GestureConsumption.SELF;
            res = true;
        }
        return res;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        boolean res = false;
        if (_scaleTransactionStarted) {
            // Scaling is disabled for this gesture, so the event is not consumed.
        } else {
            if (!_gestureActive) {}
            // getScaleFactor is the change since the previous event, so the factors accumulate
            // into _scale.
            scaleTo(_scale * detector.getScaleFactor());
            _forceConsumption = GestureConsumption.SELF;
            res = true;
        }
        return res;
    }

    /**
     * Clamps the relative scale to the range 1 to 4. The content scale is updated before the
     * scroll target is read, because getOnScaleScrollX and getOnScaleScrollY use it. The snap
     * intervals are updated last.
     */
    private void scaleTo(float factor) {
        // Keep the scale between the minimum and maximum scaling factors.
        _scale = Math.min(Math
                        .max(_minScalingFactor, factor), _maxScalingFactor);
        _childScale = _parentScale * _scale;

        // Notify the child views of the scaling change.
        _scrollContent.setCurrentScale(_childScale);
        scrollTo(_scrollContent.getOnScaleScrollX(), _scrollContent.getOnScaleScrollY());

        // Update scaled snap points.
        _horizontalScaledSnappingInterval = Math.round(_horizontalUnscaledSnappingInterval * _childScale);
        _verticalScaledSnappingInterval = Math.round(_verticalUnscaledSnappingInterval * _childScale);
    }

    /**
     * For a disabled pinch this only clears the flag. Otherwise the start position and limits are
     * recomputed at the new scale and the content's anchor is reset.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (_scaleTransactionStarted) {
            _scaleTransactionStarted = false;
        } else {
            if (!_gestureActive) {}
            updateGestureStartVariables();
            _scrollContent.onScaleEnd();
        }
    }

    @Override
    public void onCancel() {
        // Return to the scroll position at the start of the gesture.
        if (_gestureActive) {
            // Returns to where the gesture began without any animation.
            scrollTo(_onDownScrollPosition.x, _onDownScrollPosition.y);
            _forceConsumption = GestureConsumption.UNDECIDED;
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Receives positions from onScrollChanged.
     */
    public interface ScrollListener {
        public void onScrollChanged(View view, int x, int y, int oldx, int oldy);
    }

    /**
     * SNAP lets onDown jump to the snap target. FINISHED is set again once the scroller reports it
     * is done.
     */
    private enum ScrollerMode {
        SNAP,
        FLING,
        FINISHED
    }

    /**
     * Whether this view or its parent consumes the current gesture.
     */
    private enum GestureConsumption {
        UNDECIDED,
        SELF,
        PARENT,
        UNBOUNDED
    }

    public enum OverscrollType {
        NONE,
        DISTANCE_HALF
    }

    /**
     * Content scroll snapping intervals on one or two axis.
     */
    public enum SnappingType {
        NONE,
        HORIZONTAL_ONLY,
        VERTICAL_ONLY,
        HORIZONTAL_AND_VERTICAL
    }

    /**
     * Regions of the viewport checked against the snapping boundaries.
     */
    public enum ViewportRegion {
        TOP,
        TOP_CONTENT_ONLY,
        BOTTOM,
        BOTTOM_CONTENT_ONLY,
        LEFT,
        LEFT_CONTENT_ONLY,
        RIGHT,
        RIGHT_CONTENT_ONLY,
        INNER_HORIZONTAL,
        INNER_VERTICAL
    }

    /**
     * The NEAREST values are used only for snapping. The plain directions also name exit-point
     * sides and scroll limits.
     */
    public enum Direction {
        NONE,
        UP,
        DOWN,
        LEFT,
        RIGHT,
        NEAREST_VERTICAL,
        NEAREST_HORIZONTAL,
    }

    /**
     * The screen position at which the view reached a scroll edge, per axis.
     */
    public static class ExitPoint {
        public Integer x = null;
        public Integer y = null;

        public Direction xDirection = Direction.NONE;
        public Direction yDirection = Direction.NONE;

        public boolean isActive() {
            return x != null || y != null;
        }

        public void clear() {
            x = null;
            y = null;
        }
    }

    /**
     * An inner, non-static class, so it reads the outer view's _threadUtils, _childScale,
     * _anchorScalingFactor, viewport and content size. It lays children out in chunk units and
     * rescales them when the scale changes.
     */
    class ScrollView2DContent extends ViewGroup {
        private Runnable _requestLayoutRunnable = null;
        private float _contentCurrentScale = 1.0f;
        /**
         * The scale at the last onScaleEnd. Focus-based scrolling during a pinch is computed
         * relative to it.
         */
        private float _contentAnchorScale = 1.0f;
        private float _onScaleBeginScrollX = 0.0f;
        private float _onScaleBeginScrollY = 0.0f;
        /**
         * The focus point in content coordinates, relative to this view's own screen location.
         */
        private float _onScaleBeginPivotX = 0.0f;
        private float _onScaleBeginPivotY = 0.0f;

        private int _horizontalChunkSize = 0;
        private float _horizontalChunkCount = 0.0f;
        private int _verticalChunkSize = 0;
        private float _verticalChunkCount = 0.0f;
        /**
         * Set by onScaleEnd and consumed by the next layout change.
         */
        private final AtomicBoolean _scaleEnded = new AtomicBoolean(false);


        public ScrollView2DContent(Context context) {
            super(context);

            // One reusable Runnable, handed to _threadUtils.post with this view whenever a new
            // layout is needed.
            _requestLayoutRunnable = new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            };

            addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // After a scale ended, rescale the children with a reset scale anchor.
                    if (_scaleEnded.getAndSet(false)) {
                        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "onLayoutChange: scaleViews(true)");
                        scaleViews(true);
                    }
                }
            });
        }

        public void setDimensionsOfScrollableContent(
                int horizontalChunkSize, float horizontalCount,
                int verticalChunkSize, float verticalCount) {
            _horizontalChunkSize = horizontalChunkSize;
            _horizontalChunkCount = horizontalCount;
            _verticalChunkSize = verticalChunkSize;
            _verticalChunkCount = verticalCount;
            // Layout is requested through the post instead of directly.
            _threadUtils.post(this, _requestLayoutRunnable);
        }

        /**
         * Example: chunk 1000, scale 1.5, count 2.5 gives 1500 × 2.5 = 3750.
         */
        public int getScaledContentWidth() {
            return Math.round(getScaledChunkWidth() * _horizontalChunkCount);
        }

        public int getScaledChunkWidth() {
            return Math.round(_horizontalChunkSize * _contentCurrentScale);
        }

        public float getHorizontalChunkCount() {
            return _horizontalChunkCount;
        }

        public int getScaledContentHeight() {
            return Math.round(getScaledChunkHeight() * _verticalChunkCount);
        }

        private int getScaledChunkHeight() {
            return Math.round(_verticalChunkSize * _contentCurrentScale);
        }

        public float getVerticalChunkCount() {
            return _verticalChunkCount;
        }

        public int getScaledScrollY(int unscaledY) {
            return getScaledScrollPosition(_verticalChunkSize, unscaledY);
        }

        public int getScaledScrollX(int unscaledX) {
            return getScaledScrollPosition(_horizontalChunkSize, unscaledX);
        }

        /**
         * Whole chunks are scaled with the rounded scaled chunk size, so results land exactly on
         * the scaled grid. The leftover inside a chunk is scaled separately. Example: chunk 1000,
         * scale 1.5, unscaled 2300 gives 2 * 1500 + round(300 * 1.5) = 3450. With chunk size 0 the
         * position is simply scaled.
         */
        private int getScaledScrollPosition(int chunkInterval, int unscaledPosition) {
            int position;
            if (chunkInterval == 0) {
                // Uses the outer view's _childScale rather than this view's _contentCurrentScale.
                position = Math.round(unscaledPosition * _childScale);
            } else {
                int wholeChunks = unscaledPosition / chunkInterval;
                position = wholeChunks * Math.round(chunkInterval * _childScale) +
                        Math.round((unscaledPosition % chunkInterval) * _childScale);
            }
            return position;
        }

        /**
         * The inverse of the chunk-exact scaling. Example: chunk 1000, scale 1.5, scaled 3450
         * gives 1000 × 3450 / 1500 = 2300. With a chunk size of 0, the float division gives NaN or
         * infinity times zero, and Math.round returns 0.
         */
        public int getUnscaledScrollY(int scaledY) {
            return Math.round(_verticalChunkSize * ((float) scaledY / getScaledChunkHeight()));
        }

        public int getUnscaledScrollX(int scaledX) {
            return Math.round(_horizontalChunkSize * ((float) scaledX / getScaledChunkWidth()));
        }

        /**
         * The other ViewGroup addView overloads end up here. Scalable children get the anchor and
         * current scale, with the anchor reset, before they are attached.
         */
        @Override
        public void addView(View child, int index, ViewGroup.LayoutParams params) {
            // Scalable children get the current scale before they are added.
            if (child instanceof IScalableContent) {
                Rect viewport = getViewportRect();
                ((IScalableContent) child).setScalingFactor(
                        _anchorScalingFactor, _contentCurrentScale, viewport, true);
            }
            super.addView(child, index, params);
        }

        /**
         * Pushes the current scale to every scalable child, then posts a layout so the sizes are
         * recomputed.
         */
        public void scaleViews(boolean resetScaleAnchor) {
            Rect viewport = getViewportRect();
            for (int i = 0; i < getChildCount(); ++i) {
                View child = getChildAt(i);
                if (child instanceof IScalableContent) {
                    ((IScalableContent) child).setScalingFactor(
                            _anchorScalingFactor, _contentCurrentScale, viewport, resetScaleAnchor);
                }
            }

            _threadUtils.post(this, _requestLayoutRunnable);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The spec is ignored. Its size comes from the outer getContentWidth and
            // getContentHeight.
            setMeasuredDimension(getContentWidth(), getContentHeight());
            for (int i = 0; i < getChildCount(); ++i) {
                View child = getChildAt(i);
                if (child != null) {
                    ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                    // Note here that the child layout params must have specific widths and heights.
                    int width = Math.round(_contentCurrentScale * layoutParams.width);
                    int height = Math.round(_contentCurrentScale * layoutParams.height);

                    child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
            }
        }

        /**
         * Each visible child's margins and size are turned into fractional chunk positions, then
         * placed on the scaled grid. Example: chunk 1000 at scale 1.5 gives 1500; leftMargin 2000
         * and width 500 give 2 and 2.5 chunks, so the child spans 3000 to 3750.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int scaledChunkWidth = Math.round(_contentCurrentScale * _horizontalChunkSize);
            int scaledChunkHeight = Math.round(_contentCurrentScale * _verticalChunkSize);

            for (int i = 0; i < getChildCount(); ++i) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    ViewGroup.LayoutParams params = child.getLayoutParams();
                    if (params instanceof RelativeLayout.LayoutParams) {
                        // The margins and size in the layout params are converted to chunk units
                        // and laid out on the scaled chunk grid.
                        RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) params;
                        if (_horizontalChunkSize > 0 && _verticalChunkSize > 0) {
                            float cl = ((float) relParams.leftMargin) / _horizontalChunkSize;
                            float ct = ((float) relParams.topMargin) / _verticalChunkSize;
                            float cr = ((float) relParams.width) / _horizontalChunkSize + cl;
                            float cb = ((float) relParams.height) / _verticalChunkSize + ct;

                            int l0 = Math.round(cl * scaledChunkWidth);
                            int t0 = Math.round(ct * scaledChunkHeight);
                            int r0 = Math.round(cr * scaledChunkWidth);
                            int b0 = Math.round(cb * scaledChunkHeight);

                            child.layout(l0, t0, r0, b0);
                        } else {
                            throw new IllegalStateException(
                                    "Chunk dimensions must be set prior to layout");
                        }
                    } else {
                        throw new IllegalArgumentException(
                                "Layout parameters must be of type RelativeLayout.LayoutParams");
                    }
                }
            }
        }

        /**
         * Synchronized with setCurrentScale. The pivot is taken relative to this view's screen
         * location, which already includes the outer scroll, so it lands in content coordinates.
         */
        public synchronized void setOnScaleBeginFocus(
                float focusX, float focusY, float scrollX, float scrollY) {
            _onScaleBeginScrollX = scrollX;
            _onScaleBeginScrollY = scrollY;

            int[] location = new int[2];
            getLocationOnScreen(location);
            _onScaleBeginPivotX = focusX - location[0];
            _onScaleBeginPivotY = focusY - location[1];
        }

        public synchronized void setCurrentScale(float scale) {
            // Exact equality skips the rescale and the layout post when nothing changed.
            if (scale != _contentCurrentScale) {
                _contentCurrentScale = scale;
                scaleViews(false);
            }
        }

        public float getScale() {
            return _contentCurrentScale;
        }

        /**
         * Makes the current scale the new anchor. The layout listener then rescales the children
         * with a reset anchor.
         */
        public void onScaleEnd() {
            _contentAnchorScale = _contentCurrentScale;
            scaleViews(false);
            _scaleEnded.set(true);
        }

        /**
         * Keeps the content point under the pivot fixed. Example: view at screen 0, scroll 100,
         * focus 200, so the content location is -100 and the pivot is 300. With the zero point at
         * 200 and a ratio of 2, the result is 600 - 200 = 400, and content point 600 appears at
         * 200 again.
         */
        public int getOnScaleScrollX() {
            float screenZeroPointX = _onScaleBeginPivotX - _onScaleBeginScrollX;
            return Math.round(_onScaleBeginPivotX *
                    (_contentCurrentScale / _contentAnchorScale) - screenZeroPointX);
        }

        public int getOnScaleScrollY() {
            float screenZeroPointY = _onScaleBeginPivotY - _onScaleBeginScrollY;
            return Math.round(_onScaleBeginPivotY *
                    (_contentCurrentScale / _contentAnchorScale) - screenZeroPointY);
        }
    }
}
