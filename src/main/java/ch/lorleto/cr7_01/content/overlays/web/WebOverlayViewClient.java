/*
 * Handles navigation and page events for WebOverlayView. URIs that UriUtils judges resolvable load
 * in the view, and all other URIs are refused. Page start injects an event-bridge script. Page
 * finish injects a new-windows script and then tells the view to become visible. about:blank,
 * which unloading loads, triggers neither.
 */
package ch.lorleto.cr7_01.content.overlays.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.utils.NetworkUtils;
import ch.lorleto.cr7_01.utils.UriUtils;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

public class WebOverlayViewClient extends WebViewClient {
	private static final String EVENT_BRIDGE_JS_LOCATION = "webview/adobe_event_bridge.js";
	private static final String NEW_WINDOWS_JS_LOCATION = "webview/adobedps_new_windows.js";

	public WebOverlayViewClient() {
		((MainApplication) MainApplication.getAppContext())
				.getApplicationGraph().inject(this);
	}

	@Inject
	NetworkUtils _networkUtils;
	
	@Override
	/**
	 * Let the web view handle URIs that are resolvable.
	 */
	public boolean shouldOverrideUrlLoading(WebView view, final String url) {
		// Returning true stops the WebView from loading, so an unresolvable URL is not loaded.
		return !UriUtils.isResolvableUri(Uri.parse(url), _networkUtils); //If we can't resolve the uri, then we must have overridden it.
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (!url.equals("about:blank")) {

			DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);
			injectJavascriptAsset(view, EVENT_BRIDGE_JS_LOCATION);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {//Page is now fully loaded.
		DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);
		if (!url.equals("about:blank")) {
			injectJavascriptAsset(view,NEW_WINDOWS_JS_LOCATION);
			// The cast holds because this client is installed only by WebOverlayView.initViews.
			final WebOverlayView webOverlayView = ((WebOverlayView) view);
			webOverlayView.onPageFinished();		
		}
	}

	/**
	 * Reads the asset as UTF-8 text and runs it in the page through a javascript: URL. An
	 * IOException is logged and skips injection. The Closer closes the asset stream in every case.
	 */
	private void injectJavascriptAsset(WebView webView, String jsAssetPath) {
		Closer closer = Closer.create();
		try {
			final InputStream inputStream = closer.register(webView.getContext()
					.getAssets().open(jsAssetPath));
			final InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream, Charsets.UTF_8);
			webView.loadUrl("javascript:"
					+ CharStreams.toString(inputStreamReader));
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot inject %s", jsAssetPath);
		} finally {
			try {
				closer.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void injectDebugScript(WebView webView, String jsAssetPath) {
	}
}
