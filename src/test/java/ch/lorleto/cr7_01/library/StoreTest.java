/*
 * Exercises the buying paths of the library screen under Robolectric: subscribing from the options
 * menu and buying a priced cover, with StandInStore either refusing or paying. A fresh
 * DistributionServer over stubs/folios is started in @Before and stopped in @After, and each test
 * builds its LibraryActivity only afterwards, inside the test. The helpers chain: start builds the
 * activity and waits for the library, subscribe fires the menu item, and nextAlert polls for a
 * dialog that differs from the last one seen. Results are read back from the cover views, the
 * options menu, LibraryModel and the EntitlementService in the application graph.
 */
package ch.lorleto.cr7_01.library;

import static ch.lorleto.cr7_01.library.CoverActionsTest.cover;
import static ch.lorleto.cr7_01.library.CoverActionsTest.text;
import static ch.lorleto.cr7_01.library.CoverActionsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.View;

import ch.lorleto.cr7_01.AppHost;
import ch.lorleto.cr7_01.LibraryActivity;
import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.auth.SignInTest;
import ch.lorleto.cr7_01.entitlement.Entitlement;
import ch.lorleto.cr7_01.entitlement.EntitlementService;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.purchasing.Receipt;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import server.DistributionServer;
import store.StandInStore;

/**
 * Subscribing from the menu and buying a priced issue from its cover, through the store stand-in. Each test has a
 * server of its own (what a test buys stays on the server), started before the test's app.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoreTest {

	private DistributionServer _server;

	@Before
	public void startServer() throws Exception {
		// Runs before each test method, so the activity the test builds later talks to this test's
		// server and sees only what this test registers there.
		_server = AppHost.startServer(new File("stubs/folios"));
	}

	@After
	public void stopServer() {
		AppHost.stopServer(_server);
	}

	private static LibraryActivity start() throws Exception {
		// setup() carries the activity through create, start and resume; waiting for the library
		// afterwards makes sure the covers exist before a test looks one up by its label.
		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		AppHost.waitForLibrary();
		return activity;
	}

	private static LibraryModel library() {
		return MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
	}

	/** Waits for an alert other than the given one and returns its message. */
	private static String nextAlert(final AlertDialog previous) throws Exception {
		// Compares dialogs by identity. Passing null accepts the first alert shown, and passing
		// the current latest dialog waits for a newer one. Without this wait, the message of an
		// earlier alert would be returned at once.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void subscribe(LibraryActivity activity) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		// A test that calls this after the library already counts as subscribed fails here,
		// because the item is expected to be hidden once a subscription is held.
		assertTrue(menu.findItem(R.id.menu_subscribe).isVisible());
		menu.performIdentifierAction(R.id.menu_subscribe, 0);
	}

	@Test
	public void theStoreAsShippedSellsNothingAndTellsTheUser() throws Exception {
		LibraryActivity activity = start();
		String unavailable = activity.getString(R.string.alert_billing_unavailable);

		subscribe(activity);
		// StandInStore is not set to paid, so the first alert after subscribing must carry the
		// billing-unavailable text, and the library stays unsubscribed.
		assertEquals(unavailable, nextAlert(null));
		AppHost.waitForLibrary();
		assertFalse(library().isCurrentlySubscribed());

		CoverView priced = cover(activity, "Buy CHF 2.00");
		priced.findViewById(R.id.cover_action).performClick();
		// The latest dialog is still the subscribe alert, so passing it in makes nextAlert wait
		// for the alert from the purchase itself.
		assertEquals(unavailable, nextAlert(ShadowAlertDialog.getLatestAlertDialog()));
		// Idling gives the refused click time to settle. The cover must then still show its price,
		// and the folio must have no state-changing operation running.
		AppHost.idle(100);
		assertEquals("Buy CHF 2.00", text(priced, R.id.cover_action));
		assertNull(CoverActionsTest.folio("priced").getCurrentStateChangingOperation());
	}

	@Test
	public void paidTheReceiptAndTheSubscriptionRegisterAndTheIssueDownloads() throws Exception {
		// Set before the activity starts, so both purchases in this test are paid.
		StandInStore.setPaid(true);
		LibraryActivity activity = start();

		// the stand-in server grants the download only for a registered receipt (no sign-in, no subscription yet)
		CoverView priced = cover(activity, "Buy CHF 2.00");
		priced.findViewById(R.id.cover_action).performClick();
		waitUntil(() -> "Downloaded".equals(text(priced, R.id.cover_state)));
		assertEquals("Open", text(priced, R.id.cover_action));

		subscribe(activity);
		// The subscription is registered asynchronously, so the test polls for it and waits for
		// the library before it reads the menu.
		waitUntil(() -> library().isCurrentlySubscribed());
		AppHost.waitForLibrary();
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_subscribe).isVisible());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Entitlement types are collected into a set, so neither their order nor a repeated type
		// affects the check. Both the receipt and the subscription must be present.
		Set<String> registered = new HashSet<String>();
		for (Entitlement entitlement : MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class).getEntitlements()) {
			registered.add(entitlement.type);
		}
		assertEquals(new HashSet<String>(Arrays.asList("receipt", "subscription")), registered);
	}

	@Test
	public void anIssueBoughtWhileSignedInFollowsTheAccountThroughSignOutAndIn() throws Exception {
		StandInStore.setPaid(true);
		LibraryActivity activity = start();
		// The test signs in before buying, so the receipt is registered while an account is
		// active.
		LibraryScreenTest.tapMenu(activity, R.id.menu_authenticate);
		SignInTest.signIn(activity, "reader@example.com", "sample-password");

		CoverView priced = cover(activity, "Buy CHF 2.00");
		priced.findViewById(R.id.cover_action).performClick();
		waitUntil(() -> "Downloaded".equals(text(priced, R.id.cover_state)));
		// Archiving removes the downloaded issue. The label turns to "Download" and not to the
		// price, because the entitlement is still held.
		priced.findViewById(R.id.cover_archive).performClick();
		waitUntil(() -> "Download".equals(text(priced, R.id.cover_action)));
		AppHost.waitForLibrary();

		// While signed out, the cover falls back to its price, which shows that the purchase is
		// tied to the account and not to the device.
		LibraryScreenTest.tapMenu(activity, R.id.menu_authenticate); // sign out
		AppHost.waitForLibrary();
		assertEquals("Buy CHF 2.00", text(priced, R.id.cover_action));

		LibraryScreenTest.tapMenu(activity, R.id.menu_authenticate);
		SignInTest.signIn(activity, "reader@example.com", "sample-password");
		assertEquals("Download", text(priced, R.id.cover_action));
	}

	@Test
	public void aSubscriptionTheServerHoldsShowsAtTheNextStart() throws Exception {
		// the device subscribed in an earlier run of the app
		RuntimeEnvironment.getApplication();
		// The monthly subscription receipt is registered directly, without a purchase, so the
		// server already holds the subscription when the activity starts.
		MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class)
				.registerReceipt(null, new Receipt("ch.lorleto.cr7_01.subscription.monthly"));
		LibraryActivity activity = start();

		assertTrue(library().isCurrentlySubscribed());
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_subscribe).isVisible());
		// Only visible covers are checked. Each of them must offer a download, since the
		// subscription covers every issue shown.
		for (CoverView cover : AppHost.find(activity, CoverView.class)) {
			if (cover.getVisibility() == View.VISIBLE) {
				assertEquals("Download", text(cover, R.id.cover_action));
			}
		}
	}
}
