/*
 * Singleton that receives the library model and the JavaScript and JSON helpers by injection. It
 * combines them with a caller's activity and web view to build a LibraryModelApi.
 */
package ch.lorleto.cr7_01.library.api;

import android.webkit.WebView;

import ch.lorleto.cr7_01.LibraryActivity;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.utils.JavascriptApiUtils;
import ch.lorleto.cr7_01.utils.JsonUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory to resolve dependencies and create an instance of LibraryModelApi.
 */
@Singleton
public class LibraryModelApiFactory{
	@Inject
	LibraryModel _libraryModel;
	
	@Inject
	JavascriptApiUtils _javascriptUtils;
	
	@Inject
	JsonUtils _jsonUtils;
	
	
	@Inject
	public LibraryModelApiFactory(){
	}
	
	/**
	 * Each new instance subscribes to the model's changed signal until it is detached.
	 */
	public LibraryModelApi createLibraryModelApi(LibraryActivity libraryActivity, WebView webView){
		return new LibraryModelApi(_libraryModel, _javascriptUtils, _jsonUtils, libraryActivity, webView);
	}
}
