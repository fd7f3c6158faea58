/*
 * Singleton that receives the provider and the JavaScript and JSON helpers by injection. It
 * combines them with a caller's activity and web view to build an AuthenticationApi.
 */
package ch.lorleto.cr7_01.library.api;

import android.webkit.WebView;

import ch.lorleto.cr7_01.LibraryActivity;
import ch.lorleto.cr7_01.auth.AuthenticationProvider;
import ch.lorleto.cr7_01.utils.JavascriptApiUtils;
import ch.lorleto.cr7_01.utils.JsonUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory to resolve dependencies and create an instance of AuthenticationApi.
 */
@Singleton
public class AuthenticationApiFactory{
	@Inject
	AuthenticationProvider _authenticationProvider;
	
	@Inject
	JavascriptApiUtils _javascriptUtils;
	
	@Inject
	JsonUtils _jsonUtils;
	
	
	@Inject
	public AuthenticationApiFactory(){
	}
	
	/**
	 * Each call returns a new instance that is already subscribed to the provider and stays
	 * subscribed until its detach is called.
	 */
	public AuthenticationApi createAuthenticationApi(LibraryActivity libraryActivity, WebView webView){
		return new AuthenticationApi(_authenticationProvider, _javascriptUtils, _jsonUtils,
				libraryActivity, webView);
	}
}
