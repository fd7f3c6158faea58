package ch.lorleto.cr7_01.folioview.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This is a FolioView-specific GestureDetector. It manages two different Detectors, one for
 * handling the swipe+scroll gestures (inherits from GestureDetector), and another for the
 * pinch-zoom gesture (FolioViewScaleGestureDetector).
 */
@Singleton
public class FolioViewGestureDetector extends GestureDetector
{
    // Detects pinch-zoom gestures alongside the inherited
    // swipe and scroll detection.
    private FolioViewScaleGestureDetector _scaleGestureDetector;

    private FolioViewGestureListener _gestureListener;
    
    @Inject
    public FolioViewGestureDetector(Context context,
                                    FolioViewGestureListener listener)
    {
        // super() must come first, so the listener reaches GestureDetector before the null check.
        // The check still stops construction before the scale detector is built.
        super(context, listener);

        if(listener == null)
            throw new IllegalArgumentException("Listener must not be null.");
        else
            _gestureListener = listener;

        // With long press off, the listener never gets long-press callbacks.
        setIsLongpressEnabled(false);
        
        _scaleGestureDetector = new FolioViewScaleGestureDetector(context, _gestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The scale detector sees every event, even ones consumed below, so its pointer tracking
        // stays complete.
        _scaleGestureDetector.onTouchEvent(event);

        boolean superTouchResult = false;

        // A two-finger scale in progress consumes the event without passing it on
        if (_scaleGestureDetector.isInProgress() && event.getPointerCount() == 2)
            superTouchResult = true;
        else
            superTouchResult |= super.onTouchEvent(event);

        // On a final finger lift, onUp's result replaces the detector's result. ACTION_POINTER_UP
        // does not match here.
        if (event.getAction() == MotionEvent.ACTION_UP)
            return _gestureListener.onUp(event);

        return superTouchResult;
    } // onTouchEvent
    
}
