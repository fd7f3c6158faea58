/*
 * Callback for touch events reported by page JavaScript, with their position and consumed flag.
 */
package ch.lorleto.cr7_01.content.overlays.web;

public interface JavascriptEventHandler {

    void onJSEvent(String type, int x, int y, boolean consumed);
    
}
