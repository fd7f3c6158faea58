/*
 * Lets a web page ask whether the library model reports a current subscription and open the
 * subscription screen. It also pushes subscription changes into the web view as bridge updates
 * under the receiptService path. The constructor subscribes a handler to the model's changed
 * signal and detach unsubscribes it. The handler ignores change batches that do not touch the
 * subscription property.
 */
package ch.lorleto.cr7_01.library.api;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import ch.lorleto.cr7_01.LibraryActivity;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.model.PropertyChange;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.utils.JavascriptApiUtils;
import ch.lorleto.cr7_01.utils.JsonUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * Common Library Model API to enable WebApps to query the subscription state
 * and trigger a subscription.
 */
public class LibraryModelApi {
	public static final String JAVASCRIPT_PATH = "receiptService";
	
	private LibraryActivity _libraryActivity;
	private LibraryModel _libraryModel;
    private JavascriptApiUtils _javascriptUtils;
    private JsonUtils _jsonUtils;
    private WebView _webView;

    LibraryModelApi(LibraryModel libraryModel, JavascriptApiUtils javascriptUtils, JsonUtils jsonUtils, 
    		LibraryActivity libraryActivity, WebView webView){
   		_libraryModel = libraryModel;
   		_javascriptUtils = javascriptUtils;
   		_jsonUtils = jsonUtils;
   		_libraryActivity = libraryActivity;
   		_webView = webView;
   		_libraryModel.getChangedSignal().add(_libraryModelChangedHandler);
   	}

	/**
	 * Removes the handler from the library model, which outlives the activity and web view it refers to.
	 */
	public void detach() {
		_libraryModel.getChangedSignal().remove(_libraryModelChangedHandler);
	}

	@JavascriptInterface
	public void subscribe() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "calling subscribe!!");
		_libraryActivity.showSubscription();
	}

	@JavascriptInterface
	public boolean hasActiveSubscription() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "calling JSI getActiveSubscription()");
		return _libraryModel.isCurrentlySubscribed();
	}
	
    private Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryModelChangedHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>(){
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
			boolean subscriptionChanged = false;
			// A batch may list several properties, or the same one more than once; one match is
			// enough, and an empty batch sends nothing.
			for (PropertyChange<LibraryModel> change : changes)
			{
				// The literal comes first, so a change with a null property name simply fails to
				// match.
				if ("isCurrentlySubscribed".equals(change.getPropertyName()))
					subscriptionChanged = true;
			}
			
			if (subscriptionChanged)
			{
				// The value sent is read from the model at dispatch time, not from the change: an
				// empty object when subscribed and null when not, which is then wrapped under
				// activeSubscription.
				JSONObject data = (_libraryModel.isCurrentlySubscribed()) ? new JSONObject() : null;
				data = _jsonUtils.createJsonObject("activeSubscription", data);
				_javascriptUtils.sendBridgeUpdate(_webView, JAVASCRIPT_PATH, data);
			}
		}
    };  	
	    
}
