/*
 * Exercises LibraryActivity from a fresh start against a DistributionServer on stubs/folios. It
 * covers refresh with the server down and after a network change, the About and privacy options,
 * the entitlement banner and the info view. startWith sets settings as system properties before
 * the lazily created application reads them, then restores the earlier values. waitForLibrary
 * after a step lets the refresh finish before views are read.
 */
package ch.lorleto.cr7_01.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import ch.lorleto.cr7_01.AppHost;
import ch.lorleto.cr7_01.LibraryActivity;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.auth.SignInTest;
import ch.lorleto.cr7_01.library.api.AuthenticationApi;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.DistributionServer;

/**
 * The library screen's jobs from the program's start, against the stand-in server: refresh (on start and when the
 * network comes back), the options menu, the entitlement banner and the info view.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreenTest {

	private static DistributionServer _server;

	@BeforeClass
	public static void startServer() throws Exception {
		_server = AppHost.startServer(new File("stubs/folios"));
	}

	@AfterClass
	public static void stopServer() {
		AppHost.stopServer(_server);
	}

	/** Starts the app with settings changed (key, value, ...): the test must create the app lazily, after they are set. */
	public static LibraryActivity startWith(String... keysAndValues) throws Exception {
		// A clone of all system properties, so each key's earlier value, or its absence, can be
		// restored.
		Properties before = (Properties) System.getProperties().clone();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			System.setProperty("settings." + keysAndValues[i], keysAndValues[i + 1]);
		}
		try {
			// Under LazyApplication ON, this call creates the application now, after the
			// properties are set, so it reads them.
			RuntimeEnvironment.getApplication();
			return start();
		} finally {
			// Restoring in finally keeps a failed start from leaving settings behind for later
			// tests.
			for (int i = 0; i < keysAndValues.length; i += 2) {
				String key = "settings." + keysAndValues[i];
				if (before.containsKey(key)) {
					System.setProperty(key, before.getProperty(key));
				} else {
					System.clearProperty(key);
				}
			}
		}
	}

	public static LibraryActivity start() throws Exception {
		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		AppHost.waitForLibrary();
		return activity;
	}

	/** Taps the options menu item, which must be there. */
	public static void tapMenu(LibraryActivity activity, int itemId) {
		// The shadow gives the options menu the activity built, and performIdentifierAction runs
		// the item as a tap would.
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertNotNull(menu.findItem(itemId));
		menu.performIdentifierAction(itemId, 0);
	}

	private static List<String> coverActions(LibraryActivity activity) {
		List<String> actions = new ArrayList<String>();
		for (CoverView cover : AppHost.find(activity, CoverView.class)) {
			if (cover.getVisibility() == View.VISIBLE) {
				actions.add(((TextView) cover.findViewById(R.id.cover_action)).getText().toString());
			}
		}
		return actions;
	}

	private static void networkChange(Context context, NetworkInfo info) throws InterruptedException {
		// Swaps the active network in the ConnectivityManager shadow, then broadcasts
		// CONNECTIVITY_ACTION so the app's receiver sees the change. Idling and waitForLibrary let
		// any refresh that the broadcast starts finish.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.idle(50);
		AppHost.waitForLibrary();
	}

	@Test
	public void refreshFailsWithoutServerAndRetriesWhenTheNetworkComesBack() throws Exception {
		// Keeps the port so a new server can be started at the address the app already uses.
		int port = URI.create(_server.getBaseUrl()).getPort();
		_server.stop();
		// Only create and start run at first, so the progress bar can be seen while the first
		// refresh is still going on against the stopped server.
		ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).create().start();
		LibraryActivity activity = controller.get();
		View progressBar = activity.findViewById(R.id.activity_bar);
		assertEquals(View.VISIBLE, progressBar.getVisibility());
		controller.postCreate(null).resume().visible();
		AppHost.waitForLibrary();
		assertEquals(View.INVISIBLE, progressBar.getVisibility());
		assertEquals(0, coverActions(activity).size());

		_server = new DistributionServer(port, new File("stubs/folios"));
		_server.start();
		NetworkInfo connected = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Going to disconnected and then back to the saved connected info gives the app a real
		// change to react to.
		networkChange(activity, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		networkChange(activity, connected);

		// newest first: the priced issue of 2014-02 before the free one of 2014-01
		assertEquals(Arrays.asList("Buy CHF 2.00", "Download"), coverActions(activity));
		assertEquals(View.INVISIBLE, progressBar.getVisibility());
	}

	@Test
	public void aboutDialogShowsMagazineAndVersionAndNoPrivacyPolicyWithoutItsUri() throws Exception {
		LibraryActivity activity = start();
		assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_privacy_policy));

		tapMenu(activity, R.id.menu_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// Expects the magazineId string and the version joined by a blank line.
		assertEquals(activity.getString(R.string.magazineId) + "\n\n1.0", shadowOf(about).getMessage().toString());
	}

	@Test
	@LazyApplication(LazyApplication.LazyLoad.ON)
	public void privacyPolicyOpensItsUri() throws Exception {
		LibraryActivity activity = startWith("PrivacyPolicyUrl", "https://example.org/privacy");
		// a browser on the device
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		// Registers an activity that answers https VIEW intents, so the app's intent resolves; the
		// test then reads the data of the intent that was started.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);

		tapMenu(activity, R.id.menu_privacy_policy);
		assertEquals(Uri.parse("https://example.org/privacy"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void entitlementBannerOffersSignInAndHidesOnceSignedIn() throws Exception {
		LibraryActivity activity = start();
		EntitlementBannerView banner = AppHost.find(activity, EntitlementBannerView.class).get(0);
		assertEquals(View.VISIBLE, banner.getVisibility());

		// the page's Sign In button
		((AuthenticationApi) shadowOf(banner).getJavascriptInterface("_adobedps_native__authentication")).signIn();
		// Idling lets the sign-in request made through the banner's interface reach the screen
		// before SignInTest fills it in.
		AppHost.idle(50);
		SignInTest.signIn(activity, "reader@example.com", "sample-password");
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	@LazyApplication(LazyApplication.LazyLoad.ON)
	public void infoViewLinksToSignInWhenSignedOutWithoutFolios() throws Exception {
		// no issue list: the edge endpoint does not answer
		LibraryActivity activity = startWith("AccountId", "", "Endpoints/FulfillmentEdge", "http://127.0.0.1:1");
		// With an empty AccountId and no folio list there are no covers and no banner, so the info
		// view shows instead.
		View info = activity.findViewById(R.id.library_info_view);
		assertEquals(View.VISIBLE, info.getVisibility());
		assertTrue(AppHost.find(activity, EntitlementBannerView.class).isEmpty());

		// Calls the first clickable span in the sign-in text directly, as a link tap would, then
		// signs in; afterwards the info view is hidden.
		TextView signInText = (TextView) activity.findViewById(R.id.sign_in_textview);
		((Spanned) signInText.getText()).getSpans(0, signInText.length(), ClickableSpan.class)[0].onClick(signInText);
		SignInTest.signIn(activity, "reader@example.com", "sample-password");
		assertEquals(View.INVISIBLE, info.getVisibility());
	}
}
