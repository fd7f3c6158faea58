/*
 * Routes JavaScript console output and alert() calls from a WebView into the app's logger instead
 * of leaving them to the platform's default handling.
 */
package ch.lorleto.cr7_01.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;

/**
 * {@link WebChromeClient} subclass that captures JavaScript console messages and forwards them to
 * DPS's logging infrastructure.
 */
public class DpsWebChromeClient extends WebChromeClient {

    /*
     * Forward WebView .js console messages to logger.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        // Maps console levels to log levels: ERROR to error, LOG to info, WARNING to warning, and
        // any other level to debug; each entry carries the source and line, e.g. "x is undefined\n
        // at app.js:12".
        if (ConsoleMessage.MessageLevel.ERROR.equals(message.messageLevel())) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", message.message(), message.sourceId(), message.lineNumber());
        } else if (ConsoleMessage.MessageLevel.LOG.equals(message.messageLevel())) {
            DpsLog.i(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", message.message(), message.sourceId(), message.lineNumber());
        } else if (ConsoleMessage.MessageLevel.WARNING.equals(message.messageLevel())) {
            DpsLog.w(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", message.message(), message.sourceId(), message.lineNumber());
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", message.message(), message.sourceId(), message.lineNumber());
        }
        // Returning true marks the message as handled, so WebView does not emit its own log entry
        // for it.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);
        // Confirming the result lets the paused script continue, and returning true tells WebView
        // that the client handled the alert, so no dialog is shown.
        result.confirm();
        return true;
    }
}
