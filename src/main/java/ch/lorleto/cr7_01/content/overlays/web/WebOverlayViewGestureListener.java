package ch.lorleto.cr7_01.content.overlays.web;

import android.view.MotionEvent;
import android.view.View;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.analytics.UrlDestination;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.WebviewOverlay;
import ch.lorleto.cr7_01.foliomodel.parser.OverlayType;
import ch.lorleto.cr7_01.folioview.gesture.OnGestureListener;
import ch.lorleto.cr7_01.utils.UriUtils;

import javax.inject.Inject;

/**
 * Helper class for the WebOverlayView that listens for gestures and discerns whether the central view controller or
 * the embedded web view should take that gesture as theirs.
 */
public class WebOverlayViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

    private WebOverlayView _webOverlayView;

    @Inject
    TrackerService _trackerService;

    WebOverlayViewGestureListener(WebOverlayView webOverlayView) {
        super();
        _webOverlayView = webOverlayView;

        // _trackerService stays null until this call fills it through the application graph, so
        // nothing that tracks clicks may run before the constructor finishes.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Claims the touch unless the overlay is visible and user interaction on it is disabled, in which
     * case other gesture recognizers get the chance to grab this touch.
     */
    @Override
    public boolean onDown(MotionEvent ev) {
        return (_webOverlayView.getVisibility() != View.VISIBLE || _webOverlayView.isUserInteractionEnabled());
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent ev) {
        boolean ret = true;

        if (_webOverlayView.getVisibility() != View.VISIBLE) {
            // A tap on the hidden overlay loads its content. The click is tracked only when
            // loading reports success and the overlay URI is HTTP.
            if (_webOverlayView.loadContent()) {
                final WebviewOverlay overlay = _webOverlayView.getFolioOverlay();
                if (UriUtils.isHttpUri(overlay.uri)){
                    _trackerService.trackURLClicks(overlay.uri.toString(), UrlDestination.IN_WEB_VIEWER,
                            overlay.id, OverlayType.WEBVIEW);
                }
            }
        }
        else if (_webOverlayView.isUserInteractionEnabled()) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "received single tap.");

            if (_webOverlayView.getLatestDownEvent() != null) {
                _webOverlayView.consumeSingleTap();
            } else {
                // Without a recorded down event the tap is not handled here, so other gesture
                // recognizers may take it.
                ret = false;
            }
        } else {
            // The overlay is visible but not interactive, so the tap is left for other
            // recognizers, matching what onDown returns.
            ret = false;
        }

        return ret;
    }

    /**
     * Returns null when the overlay is not interactive, has no stored down event, or the target is
     * already CENTRAL. A null tells the caller that the web view does not take this scroll.
     */
    @Override
    public ScrollDescriptor canScroll(Vector2D deltaPosition) {
        ScrollDescriptor scrollDesc = null;

        if (_webOverlayView.isUserInteractionEnabled() && _webOverlayView.getLatestDownEvent() != null) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView canScroll [%d, %d]", deltaPosition.x, deltaPosition.y);

            if (_webOverlayView.getGestureTarget() != GestureTarget.CENTRAL) {
                Vector2D intendedMove = intendedShift(deltaPosition.x, deltaPosition.y);

                // There is no room in the dominant direction, so the gesture goes to the central
                // controller. Later calls in the gesture then return null at once until the target
                // is reset elsewhere.
                if (intendedMove.x == 0 && intendedMove.y == 0) {
                    _webOverlayView.setGestureTarget(GestureTarget.CENTRAL);
                } else {
                    // The web view can scroll in the intended direction, so it takes responsibility
                    // for this gesture.
                    _webOverlayView.setGestureTarget(GestureTarget.WEBVIEW);

                    scrollDesc = new OnGestureListener.ScrollDescriptor();
                    // consumed holds the full move, while delta holds the clipped shift. For
                    // example, a move of (3, -40) with 25 px of room above gives consumed (3, -40)
                    // and delta (0, -25).
                    scrollDesc.consumed.x = deltaPosition.x;
                    scrollDesc.consumed.y = deltaPosition.y;
                    scrollDesc.delta.x = intendedMove.x;
                    scrollDesc.delta.y = intendedMove.y;
                }

                DpsLog.d(DpsLogCategory.WEBVIEW, "in canScroll, gesture target assigned was: %s", _webOverlayView.getGestureTarget());
            } else {
                DpsLog.d(DpsLogCategory.WEBVIEW, "returning no scroll, as we know gesture target is CENTRAL");
            }
        }

        return scrollDesc;
    }

    @Override
    public Vector2D allowScroll(Vector2D deltaPosition) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", deltaPosition.x, deltaPosition.y);

        // The move is passed on unchanged, so no limit is imposed at this stage.
        return deltaPosition;
    }

    @Override
    public Vector2D doScroll(Vector2D distanceLeft, Vector2D distanceSoFar, ScrollDescriptor scrollDescriptor) {
        DpsLog.d(DpsLogCategory.WEBVIEW,
                "WebOverlayView doScroll delta [%d, %d], scroll [%d, %d] descriptor [[%d, %d], [%d, %d]]",
                distanceLeft.x, distanceLeft.y,
                distanceSoFar.x, distanceSoFar.y,
                scrollDescriptor.consumed.x, scrollDescriptor.consumed.y,
                scrollDescriptor.delta.x, scrollDescriptor.delta.y);

        /**
         * We will only have gotten into doScroll if we are eligible to take the touch event, as
         * we assigned ourselves target earlier. As such, if we are anything but "target" then we
         * will do nothing.
         */
        if (_webOverlayView.getGestureTarget() == GestureTarget.WEBVIEW) {
            // MotionEvent.obtain copies the stored down event, so moving the copy leaves the
            // original untouched. Its position is the down point plus the distance so far, which
            // makes every injected move absolute from the gesture start.
            MotionEvent modified = MotionEvent.obtain(_webOverlayView.getLatestDownEvent());
            modified.setLocation(_webOverlayView.getLatestDownEvent().getX() + distanceSoFar.x,
                    _webOverlayView.getLatestDownEvent().getY() + distanceSoFar.y);
            modified.setAction(MotionEvent.ACTION_MOVE);

            /**
             * The stored down event is consumed before the move is injected, so the web view
             * scrolls from the shifted point rather than from the original touch point.
             */
            _webOverlayView.consumeDownEvent();

            _webOverlayView.consumeTouchEvent(modified);
        }
        else {
            DpsLog.e(DpsLogCategory.WEBVIEW,
                    "Not sure how we got to doScroll with a target of [%s], as canScroll should only return a value if target is WEBVIEW.",
                    _webOverlayView.getGestureTarget());
        }

        // The whole distance so far is reported back as handled.
        return distanceSoFar;
    }

    /**
     * Computes how far the web view can shift along the dominant direction of the move, limited by
     * the scroll room still available in that direction.
     */
    private Vector2D intendedShift(int dX, int dY) {
        Vector2D intendedShift = new Vector2D(0, 0);
        float slope;

        // The slope is |dY| / |dX|. A move of (10, -30) gives slope 3, which counts as vertical. A
        // move of (20, 20) gives slope 1, which counts as horizontal, so ties go to the x branch.
        if (dX != 0) {
            slope = Math.abs((float)dY / (float)dX);
        } else if (dY != 0) {
            // dY is a straight line up or down, so let's set it super high, so it gets shifted in that direction
            slope = Float.MAX_VALUE;
        } else {
            // In this case our slope does not matter, dY==0 and dX==0, so pick something arbitrary such as 1.
            slope = 1.0f;
        }
        // Room above and to the left is logged as the negated offset, so it has the same sign as
        // the move that would use it.
        DpsLog.d(DpsLogCategory.WEBVIEW,
                "MOVE DETAILS dX=%d, dY=%d slope=%f, availYUp=%d, availYDown=%d, availXLeft=%d, availXRight=%d",
                dX, dY, slope,
                -_webOverlayView.getVerticalScrollOffset(),
                _webOverlayView.getVerticalScrollRange() - (_webOverlayView.getVerticalScrollExtent() + _webOverlayView.getVerticalScrollOffset()),
                -_webOverlayView.getHorizontalScrollOffset(),
                _webOverlayView.getHorizontalScrollRange() - (_webOverlayView.getHorizontalScrollOffset() + _webOverlayView.getHorizontalScrollExtent()));

        if (slope > 1.0f) {
            /**
             * The slope of the move is greater than 1.0f, which means the movement is more vertical than
             * it is horizontal. Therefore, we want to shift vertically as much as we can, in the desired
             * direction of scroll.
             */
            int yOffset = _webOverlayView.getVerticalScrollOffset();

            if (dY < 0) {
                /**
                 * scrolling up
                 */
                if (yOffset > 0) {
                    /**
                     * only if there is room on the upper side do we scroll ourselves.
                     */
                    intendedShift.y = Math.max(dY, -yOffset);

                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger DOWN / scrolling UP. Intending %d based on allowed of %d and available of %d.",
                            intendedShift.y, dY, -yOffset);
                }
            } else if (dY > 0) {
                /**
                 * scrolling down
                 */
                int visibleHeight = _webOverlayView.getVerticalScrollExtent();
                int fullHeight = _webOverlayView.getVerticalScrollRange();

                if (visibleHeight + yOffset < fullHeight) {
                    // For example, with range 1000, extent 400 and offset 550 there are 50 px
                    // left. A dY of 80 is then cut to 50.
                    int availableShift = fullHeight - (visibleHeight + yOffset);

                    intendedShift.y = Math.min(dY, availableShift);

                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger UP / scrolling DOWN. Intending %d based on allowed of %d and available of %d.",
                            intendedShift.y, dY, availableShift);

                }
            } else {
                DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in a y direction, because slope is > 1 [%f], yet dY=0.", slope);
            }
        } else {
            /**
             * The slope of the move is at most 1.0f, meaning the move is more horizontal than vertical,
             * so let's go along those lines.
             */
            int xOffset = _webOverlayView.getHorizontalScrollOffset();

            if (dX < 0) {
                /**
                 * scrolling left
                 */
                if (xOffset > 0) {
                    /**
                     * only if there is room on the left do we scroll ourselves.
                     */
                    intendedShift.x = Math.max(dX, -xOffset);

                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger RIGHT / scrolling LEFT. Intending %d based on allowed of %d and available of %d.",
                            intendedShift.x, dX, -xOffset);
                }
            } else if (dX > 0) {
                /**
                 * scrolling right
                 */
                int visibleWidth = _webOverlayView.getHorizontalScrollExtent();
                int fullWidth = _webOverlayView.getHorizontalScrollRange();

                if (visibleWidth + xOffset < fullWidth) {
                    int availableShift = fullWidth - (visibleWidth + xOffset);

                    intendedShift.x = Math.min(dX, availableShift);

                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger RIGHT / scrolling LEFT. Intending %d based on allowed of %d and available of %d.",
                            intendedShift.x, dX, availableShift);
                }
            } else {
                DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in an x direction, because slope is < 1 [%f], yet dX=0.", slope);
            }
        }

        return intendedShift;
    }
}
