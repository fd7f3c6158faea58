/*
 * Bridges authentication between the app and a web page. The page can ask whether the user is
 * authenticated and can request sign-in. Each change dispatched by the provider's
 * authentication-changed signal is pushed back into the web view as a bridge update under the
 * authenticationService path. The constructor subscribes the handler to that signal and detach
 * unsubscribes it.
 */
package ch.lorleto.cr7_01.library.api;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import ch.lorleto.cr7_01.LibraryActivity;
import ch.lorleto.cr7_01.auth.AuthenticationProvider;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.utils.JavascriptApiUtils;
import ch.lorleto.cr7_01.utils.JsonUtils;

import org.json.JSONObject;

/**
 * Common authentication API to enable WebApps to trigger authentication.
 */
public class AuthenticationApi {
	public static final String JAVASCRIPT_PATH = "authenticationService";

	private LibraryActivity _libraryActivity;
	private AuthenticationProvider _authenticationProvider;
    private JavascriptApiUtils _javascriptUtils;
    private JsonUtils _jsonUtils;
    private WebView _webView;
	
   	/**
   	 * The handler field is initialized before this constructor body runs, so it is already
   	 * non-null when it is added to the signal.
   	 */
   	AuthenticationApi(AuthenticationProvider authenticationProvider, JavascriptApiUtils javascriptUtils, JsonUtils jsonUtils, LibraryActivity libraryActivity, WebView webView){
   		_authenticationProvider = authenticationProvider;
   		_javascriptUtils = javascriptUtils;
   		_jsonUtils = jsonUtils;
   		_libraryActivity = libraryActivity;
   		_webView = webView;
   		_authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
   	}

	/**
	 * Removes the handler from the provider, which outlives the activity and web view it refers to.
	 */
	public void detach() {
		_authenticationProvider.getAuthenticationChangedSignal().remove(_authenticationChangedHandler);
	}

	@JavascriptInterface
	public boolean getIsAuthenticated() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "inbound JSI: getIsAuthenticated()");
		return _authenticationProvider.isAuthenticated();
	}
	
	@JavascriptInterface
	public void signIn() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "inbound JSI: signIn()");		
		
		// only submit authentication request if not already authenticated
		if(!_authenticationProvider.isAuthenticated()){
	        // JavaScript interface methods are called off the main thread, so showing the
	        // authentication screen is posted to the UI thread; the authentication check itself
	        // runs on the calling thread.
	        _libraryActivity.runOnUiThread(new Runnable()
	        {
	            public void run()
	            {
					_libraryActivity.showAuthentication();
	            }
	        });
		}
	}

    private Signal.Handler<Boolean> _authenticationChangedHandler = new Signal.Handler<Boolean>(){
		@Override
		public void onDispatch(Boolean isAuthenticated) {
			// Wraps the dispatched state under isUserAuthenticated and sends it to the page; no
			// comparison with earlier values is made here.
			JSONObject data = _jsonUtils.createJsonObject("isUserAuthenticated", isAuthenticated);
			_javascriptUtils.sendBridgeUpdate(_webView, JAVASCRIPT_PATH, data);
		}
    };  	
		
}
