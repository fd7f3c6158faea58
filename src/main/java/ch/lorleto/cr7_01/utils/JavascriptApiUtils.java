/*
 * Sends JSON updates into a page loaded in a WebView through the page's adobeDPS bridge object.
 * createBridgeScript builds two partialInput calls that share a random UUID. sendBridgeUpdate runs
 * that script as a javascript: URL.
 */
package ch.lorleto.cr7_01.utils;

import android.webkit.WebView;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class JavascriptApiUtils {
    /** Javascript prefix */
    private static final String SCHEME_PREFIX = "javascript:";
    /** Bridge system call */
    private static final String BRIDGE_PREFIX = "adobeDPS._bridge.partialInput('";
    /** Bridge update method */
    public static final String BRIDGE_UPDATE_METHOD = "_update";
    /** Key update for bridge call */
    public static final String UPDATE_KEY = "update";
    /** Key path for bridge caller */
    private static final String PATH_KEY = "path";
    
    @Inject
    public JavascriptApiUtils() {
    }

    public void sendBridgeUpdate(final WebView webView, final String path, final JSONObject update) {
        final String js = createBridgeScript(path, UPDATE_KEY, update, JavascriptApiUtils.BRIDGE_UPDATE_METHOD);

        // Posting to the WebView makes loadUrl run on the view's thread even when the update comes
        // from a background thread.
        webView.post(new Runnable() {
           @Override
           public void run() {
               DpsLog.d(DpsLogCategory.WEBVIEW, "JS: %s", js);
               webView.loadUrl(SCHEME_PREFIX + js);
           } 
        });
    }

    public static String createBridgeScript(String path, String key, JSONObject value, String method) {
        JSONArray messages = new JSONArray();
        JSONObject json = new JSONObject();
        
        try {
            json.put(PATH_KEY, path);
            // A null value makes put() remove the key, so the message then has only the path.
            json.put(key, value);   
            messages.put(json);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.UTILS, e);
        }
        
        // A fresh UUID links the two partialInput chunks of this one message together.
        String uuid = UUID.randomUUID().toString();

        // Backslashes are escaped before quotes; in the other order the backslash added for each
        // quote would be doubled. Example: it's becomes it\'s inside the single-quoted JavaScript
        // string.
        String updateScript = BRIDGE_PREFIX + uuid + "', 0, '" + messages.toString().replace("\\", "\\\\").replace("'", "\\'") + "', false);";
        // Chunk 1 carries the method name and the final flag true, which ends the message that
        // chunk 0 started.
        updateScript += BRIDGE_PREFIX + uuid + "', 1, '" + method + "', true);";
        
        return updateScript;
    }
}
