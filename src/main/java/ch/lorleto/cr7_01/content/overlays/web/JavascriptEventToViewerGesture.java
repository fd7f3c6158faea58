/*
 * Replays native touches to the viewer's central gesture detector when the web page's JavaScript
 * did not handle them. WebOverlayJavascriptInterface forwards each jsEvent to onJSEvent. A
 * consumed mousedown sets _jsConsumed. On mouseup, if neither the up nor the earlier down was
 * consumed, the cached down and up MotionEvents are posted to the main thread and fed to the
 * detector. Both flags reset at every mouseup, so the state covers exactly one press.
 */
package ch.lorleto.cr7_01.content.overlays.web;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.content.overlays.MotionEventCache;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.folioview.gesture.FolioViewGestureDetector;

import javax.inject.Inject;

public class JavascriptEventToViewerGesture implements JavascriptEventHandler {

    @Inject
    FolioViewGestureDetector _centralGestureDetector;
    
    private boolean _jsConsumed = false;
    /**
     * When this is false at mouseup, the cached down event is replayed before the up, so the
     * detector sees a full press.
     */
    private boolean _downEventSent = false;
    private final MotionEventCache _eventCache;
    
    /**
     * Injection runs first, so _centralGestureDetector is set before any event can arrive.
     */
    JavascriptEventToViewerGesture(MotionEventCache eventCache) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _eventCache = eventCache;
        
    }
    
    @Override
    public void onJSEvent(String type, int x, int y, boolean consumed) {
        if ("mousedown".equals(type) && consumed) {
            _jsConsumed = true;
        }
        
        if ("mouseup".equals(type)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling mouseup so resetting. consumed? %s", consumed);
            // For example, a mousedown with consumed=true followed by an unconsumed mouseup
            // replays nothing, because _jsConsumed is still set from the down.
            if (!consumed && !_jsConsumed) {
                if (!_downEventSent) {
                    MotionEvent event = _eventCache.retrieveLatestDownEventForConsumption();
                    sendTouchEvent(event);
                }
                MotionEvent event = _eventCache.retrieveLatestUpEventForConsumption();
                sendTouchEvent(event);
            }
            
            // The flags reset whether or not events were replayed, so the next press starts clean.
            _downEventSent = false;
            _jsConsumed = false;
        }
    }
    
    private void sendTouchEvent(MotionEvent event) {
        // The cache may have no event to hand out, and then nothing is posted.
        if (null != event) {
            // The detector is always driven on the main thread, while the JavaScript bridge calls
            // arrive on another thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f]", event.hashCode(), event.getAction(), event.getX(), event.getY());
                    // The event is recycled after the detector uses it, so it must not be touched
                    // again once this runnable has run.
                    _centralGestureDetector.onTouchEvent(event);
                    // return to pool...
                    event.recycle();
                }
            });               
        }

    }
    
}
