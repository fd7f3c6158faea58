/*
 * Web view that shows the entitlement banner page from the bundled assets and gives its script two
 * native objects: an authentication API and a library-model API, both built for the hosting
 * activity and this view. After inflation it enables JavaScript, registers the APIs under fixed
 * global names, loads the page, and turns off scrolling and long presses. On detach, both APIs are
 * detached.
 */
package ch.lorleto.cr7_01.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ch.lorleto.cr7_01.LibraryActivity;
import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.library.api.AuthenticationApi;
import ch.lorleto.cr7_01.library.api.AuthenticationApiFactory;
import ch.lorleto.cr7_01.library.api.LibraryModelApi;
import ch.lorleto.cr7_01.library.api.LibraryModelApiFactory;
import ch.lorleto.cr7_01.web.DpsWebChromeClient;

import javax.inject.Inject;

public class EntitlementBannerView extends WebView {
    public static final String LIBRARY_MODEL_API = "_adobedps_native__library_model";
    public static final String AUTHENTICATION_API = "_adobedps_native__authentication";

    @Inject
    SettingsService _settingsService;

    @Inject
    LibraryModelApiFactory _libraryModelApiFactory;

    @Inject
    AuthenticationApiFactory _authenticationApiFactory;

    private LibraryActivity _libraryActivity;
    private AuthenticationApi _authenticationApi;
    private LibraryModelApi _libraryModelApi;

    public EntitlementBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        // The view must be inflated within a LibraryActivity, since the context is cast to it and
        // passed to both API factories.
        _libraryActivity = (LibraryActivity)context;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onFinishInflate() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        _authenticationApi = _authenticationApiFactory.createAuthenticationApi(_libraryActivity, this);
        _libraryModelApi = _libraryModelApiFactory.createLibraryModelApi(_libraryActivity, this);
        // The constants become the names of the global objects through which the page's JavaScript
        // calls these APIs.
        addJavascriptInterface(_authenticationApi, AUTHENTICATION_API);
        addJavascriptInterface(_libraryModelApi, LIBRARY_MODEL_API);
        loadUrl("file:///android_asset/banner/index.html");

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // Consuming long clicks keeps the web view from starting its own long-press handling, such
        // as text selection, on the banner.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        setLongClickable(false);
        setWebChromeClient(new DpsWebChromeClient());
    }

    // The list keeps its header attached while it scrolls, so the banner leaves its window only with
    // its activity. The APIs' handlers then stop holding the activity and this view.
    @Override
    protected void onDetachedFromWindow() {
        _authenticationApi.detach();
        _libraryModelApi.detach();
        super.onDetachedFromWindow();
    }

    // Move and scroll events are swallowed so the banner itself never scrolls.
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Taps and other actions still reach the web view; the method returns true either way,
        // marking every event as handled.
        if (ev.getAction() != MotionEvent.ACTION_MOVE && ev.getAction() != MotionEvent.ACTION_SCROLL) {
            super.onTouchEvent(ev);
        }
        return true;
    }
}
