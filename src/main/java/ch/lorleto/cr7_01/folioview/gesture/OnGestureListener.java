package ch.lorleto.cr7_01.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A gesture listener similar to {@link android.view.GestureDetector.OnGestureListener}
 * and {@link android.view.GestureDetector.SimpleOnGestureListener}
 * that also can handle scroll events.
 *
 */
public interface OnGestureListener {
    /**
     * A basic vector/point class
     */
    class Vector2D extends Point {
        /**
         * Coordinates are stored in the Point fields, so a Vector2D can be used wherever an
         * android.graphics.Point is expected.
         */
        public Vector2D(int x, int y) {
            super(x, y);
        }
        
        /**
         * Copies the coordinates, so later changes to either vector leave the other unchanged.
         */
        public Vector2D(Vector2D o) {
            super(o.x, o.y);
        }
    }
    
    /**
     * Used within doScroll to indicate how much has really been scrolled
     */
    class ScrollDescriptor {
        /**
         * How much we tried to scroll
         */
        public Vector2D delta = new Vector2D(0, 0);
        /**
         * How much we could really scroll
         */
        public Vector2D consumed = new Vector2D(0, 0);
    }
    
    /**
     * Called when a touch screen motion event occurs.
     * 
     * @param e
     *            The motion event.
     * @return true if the event is consumed, false if the event should be
     *         further processed
     */
    public boolean onDown(MotionEvent e);
    
    /**
     * Called when a touch screen motion event occurs.
     * 
     * @param e
     *            The motion event.
     * @return true if the event is consumed, otherwise false, as the
     *         gesture detector has other handlers.
     */
    public boolean onUp(MotionEvent e);
    
    /**
     * Called when a touch screen motion event occurs.
     * 
     * @param e
     *            The motion event.
     */
    public void onShowPress(MotionEvent e);
    
    /**
     * Notified when a tap occurs with the up {@link MotionEvent}
     * that triggered it.
     * 
     * @param e
     *            The motion event.
     * @return The method should return true if the event is consumed.
     */
    public boolean onSingleTapUp(MotionEvent e);
    
    /**
     * Notified when a long press occurs with the initial on down
     * {@link MotionEvent} that triggered it.
     * 
     * @param e
     *            The motion event.
     */
    public void onLongPress(MotionEvent e);
    
    /**
     * Gets fired when the users finger left the screen while still having a movement vector set.
     * 
     * @param e1
     *            The first down motion event that started the fling.
     * @param e2
     *            The move motion event that triggered the current onMove.
     * @param velocityX
     *            The velocity of this fling measured in pixels per second
     *            along the x axis.
     * @param velocityY
     *            The velocity of this fling measured in pixels per second
     *            along the y axis.
     * @return true if the event is consumed, false if the event should be
     *         further processed
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    /**
     * Decides wether a scroll can happen in principle
     * 
     * @param delta How much the scroll should be
     */
    public ScrollDescriptor canScroll(Vector2D delta);
    
    /**
     * Returns the part of the given scroll delta that is allowed
     */
    public Vector2D allowScroll(Vector2D delta);
    
    /**
     * Scrolls by the given delta
     */
    public Vector2D doScroll(Vector2D position, Vector2D delta, ScrollDescriptor scroll);
    
    /**
     * Cancel all operations
     */
    public void onCancel();
    
    /**
     * A convenience class to extend when you only want to be listening for a
     * subset of gesture.
     * 
     * @see GestureDetector.OnGestureListener
     */
    public static class SimpleOnGestureListener implements OnGestureListener, GestureDetector.OnDoubleTapListener {
            /**
             * The double-tap callbacks return false by default, so these events stay unconsumed
             * unless a subclass overrides them.
             */
            public boolean onSingleTapConfirmed(MotionEvent e) {
                    return false;
            }

            public boolean onDoubleTap(MotionEvent e) {
                    return false;
            }

            public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
            }

            /**
             * Returning false leaves the down event unconsumed. Override and return true to claim
             * the gesture.
             */
            public boolean onDown(MotionEvent e) {
                    return false;
            }

            public boolean onUp(MotionEvent e) {
                    return false;
            }

            public void onShowPress(MotionEvent e) {
            }

            public boolean onSingleTapUp(MotionEvent e) {
                    return false;
            }

            public void onLongPress(MotionEvent e) {
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2,
                            float velocityX, float velocityY) {
                    return false;
            }

            /**
             * The default result is null, not a descriptor. Callers must handle null when a
             * subclass does not override this.
             */
            public ScrollDescriptor canScroll(Vector2D delta) {
                return null;
            }
            
            @Override
            public Vector2D allowScroll(Vector2D delta) {
                // Passes the whole delta through as the same instance, so the default never limits
                // scrolling. Changing the returned vector also changes the argument.
                return delta;
            }
            
            public Vector2D doScroll(Vector2D position, Vector2D delta, ScrollDescriptor scroll) {
                // Returns null by default, so callers get no new position unless a subclass
                // overrides this.
                return null;
            }
            
            @Override
            public void onCancel() {
            }
    }
}
