/*
 * Exposes methods to a WebView's JavaScript through @JavascriptInterface. openInNewWindow sorts
 * URLs by scheme. For "navto" and "goto" URIs it posts the matching NavigationController call to
 * the main thread. For "file" URIs it tries, in order, an intent aimed at the Chrome class, one
 * aimed at the stock browser, and any browsable activity. Every other URI goes to
 * ExternalIntentHandler together with the overlay id for analytics. jsEvent passes raw touch
 * events to the JavascriptEventHandler given at construction, which for touch routing is
 * JavascriptEventToViewerGesture. Dependencies are injected in the constructor, so every bridge
 * call sees them set.
 */
package ch.lorleto.cr7_01.content.overlays.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.parser.OverlayType;
import ch.lorleto.cr7_01.folioview.controller.NavigationController;
import ch.lorleto.cr7_01.utils.ExternalIntentHandler;

import com.google.common.base.Strings;

import javax.inject.Inject;

public class WebOverlayJavascriptInterface {

    @Inject
    NavigationController _navigationController;
    
    @Inject
    TrackerService _trackerService;
    
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    
    private JavascriptEventHandler _handler;
    private String _webOverlayId;
    
    private static final String SCHEME_GOTO = "goto";
    private static final String SCHEME_NAVTO = "navto";
    private static final String SCHEME_FILE = "file";
    
    /**
     * A null handler is rejected at once, because jsEvent calls it without a check.
     */
    WebOverlayJavascriptInterface(JavascriptEventHandler handler, String webOverlayId) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        if (null == handler) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }
        _handler = handler;
        // The overlay id is stored only so that openInNewWindow can report it for analytics, and
        // it may be null.
        _webOverlayId = webOverlayId;
    }
    
    @JavascriptInterface
    public void openInNewWindow(String url) {
        // A null or empty URL does nothing.
        if (!Strings.isNullOrEmpty(url)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", url);
            Uri uri = Uri.parse(url);
            // Scheme matching ignores case, so "NAVTO:..." and "navto:..." take the same path, and
            // a URI with no scheme falls through to the final branch.
            if (SCHEME_NAVTO.equalsIgnoreCase(uri.getScheme())) {
                // Navigation is posted to the main looper because bridge methods are called off
                // the UI thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        _navigationController.handleNavToUri(uri);
                    }
                });  
            } else if (SCHEME_GOTO.equalsIgnoreCase(uri.getScheme())) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        _navigationController.handleGoToUri(uri);                            
                    }
                });
                
            } else if (SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
                // try Chrome, then the stock browser, then any browsable activity
                Intent chrome = new Intent(Intent.ACTION_VIEW);
                // The first intent names an exact package and class and sends the file as
                // multipart/related, so it resolves only if that activity is installed.
                chrome.setDataAndType(uri, "multipart/related");
                chrome.setClassName("com.android.chrome", "com.android.chrome.Main");
                
                Intent browser = new Intent(Intent.ACTION_VIEW);
                browser.setDataAndType(uri, "text/html");
                browser.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                
                Intent onDevice = new Intent(Intent.ACTION_VIEW);
                onDevice.setDataAndType(uri, "text/html");
                onDevice.addCategory(Intent.CATEGORY_BROWSABLE);
                // The && chain short-circuits, so each fallback is tried only when the one before
                // it returned false. The error is logged only if all three fail.
                if (!_externalIntentHandler.handleIntent(chrome) && !_externalIntentHandler.handleIntent(browser) && !_externalIntentHandler.handleIntent(onDevice)) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", url);
                }
            } else if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW)){
                DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", url);
            }
        } 
    }
    
	@JavascriptInterface
	public void jsEvent(String type, int x, int y, boolean consumed) {
	    DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", type, x, y, consumed);
	    // The call stays on the bridge thread, and the handler must post any UI work itself.
	    _handler.onJSEvent(type, x, y, consumed);
	}
}
