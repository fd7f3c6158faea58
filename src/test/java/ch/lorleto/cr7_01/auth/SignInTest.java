package ch.lorleto.cr7_01.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import ch.lorleto.cr7_01.AppHost;
import ch.lorleto.cr7_01.LibraryActivity;
import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.entitlement.DirectEntitlementParser;
import ch.lorleto.cr7_01.entitlement.DirectEntitlementResponse;
import ch.lorleto.cr7_01.library.LibraryScreenTest;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.library.operation.LibraryOperationFactory;
import ch.lorleto.cr7_01.library.operation.SignIn;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;

import dagger.ObjectGraph;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import server.DistributionServer;

/**
 * Signing in and out from the library's menu, with both providers: the entitlement service (AccountId set) and the
 * distribution server (AccountId empty). The stand-in server accepts only the account in stubs/folios.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private static DistributionServer _server;

	@BeforeClass
	public static void startServer() throws Exception {
		_server = AppHost.startServer(new File("stubs/folios"));
	}

	@AfterClass
	public static void stopServer() {
		AppHost.stopServer(_server);
	}

	/** Fills in the sign-in dialog and taps its button; returns the dialog's error text. */
	public static String signIn(LibraryActivity activity, String id, String password) throws InterruptedException {
		// The dialog must still be open: it is looked up again by tag on each call.
		Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG)).getDialog();
		((EditText) dialog.findViewById(R.id.auth_edit_id)).setText(id);
		((EditText) dialog.findViewById(R.id.auth_edit_password)).setText(password);
		dialog.findViewById(R.id.auth_button_positive).performClick();
		// Waits for the sign-in's background work, so the error text read next reflects the
		// answer.
		AppHost.waitForLibrary();
		return ((TextView) dialog.findViewById(R.id.auth_error_text)).getText().toString();
	}

	private static String menuTitle(LibraryActivity activity) {
		// Reads the item's title from the options menu Robolectric holds; it switches between the
		// signed-out and the signed-in string.
		return shadowOf(activity).getOptionsMenu().findItem(R.id.menu_authenticate).getTitle().toString();
	}

	private static void signInAndOutFromTheMenu(LibraryActivity activity) throws InterruptedException {
		LibraryModel library = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
		assertEquals(activity.getString(R.string.authenticationTitleSignedOut), menuTitle(activity));

		LibraryScreenTest.tapMenu(activity, R.id.menu_authenticate);
		// An empty password gives the no-password error; a wrong one gives the not-temporary
		// failure, and neither signs in.
		assertEquals(activity.getString(R.string.authenticationNoPassword), signIn(activity, "reader@example.com", ""));
		assertEquals(activity.getString(R.string.authenticationFailedNotTemporary), signIn(activity, "reader@example.com", "wrong"));
		assertFalse(library.isSignedIn());

		// A successful sign-in closes the dialog and switches the menu title.
		signIn(activity, "reader@example.com", "sample-password");
		assertTrue(library.isSignedIn());
		assertNotNull(library.getLastModified()); // the issue list was fetched again after the sign-in
		assertNull(activity.getFragmentManager().findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG));
		assertEquals(activity.getString(R.string.authenticationTitleSignedIn), menuTitle(activity));

		// Once the user is signed in, the same menu item signs out without opening a dialog.
		LibraryScreenTest.tapMenu(activity, R.id.menu_authenticate);
		AppHost.waitForLibrary();
		assertFalse(library.isSignedIn());
		assertEquals(activity.getString(R.string.authenticationTitleSignedOut), menuTitle(activity));
	}

	@Test
	public void withTheEntitlementService() throws Exception {
		signInAndOutFromTheMenu(LibraryScreenTest.start());
	}

	@Test
	@LazyApplication(LazyApplication.LazyLoad.ON)
	public void withTheDistributionServer() throws Exception {
		signInAndOutFromTheMenu(LibraryScreenTest.startWith("AccountId", ""));
	}

	/** A success answer with an empty body ends the sign-in parse (no token) instead of reading past its end forever. */
	@Test
	public void emptySignInAnswerIsReadToItsEnd() throws Exception {
		DirectEntitlementParser parser = MainApplication.getApplication().getApplicationGraph().get(DirectEntitlementParser.class);
		// The parse runs on its own daemon thread behind a FutureTask. A parse that never ended
		// would then fail at the 10 s timeout with a TimeoutException, and the stuck thread would
		// not keep the JVM alive.
		FutureTask<DirectEntitlementResponse> parse = new FutureTask<>(() -> parser.parseSignInResponse(new ByteArrayInputStream(new byte[0])));
		Thread thread = new Thread(parse);
		thread.setDaemon(true);
		thread.start();
		assertNull(parse.get(10, TimeUnit.SECONDS).token);
	}

	/** A sign-in that ends after the screen was recreated under its progress dialog still closes the dialog. */
	@Test
	public void signInRunningWhileTheScreenIsRecreatedStillCloses() throws Exception {
		// Keeps the controller so that the same activity can be recreated later.
		ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
		LibraryActivity activity = controller.get();
		AppHost.waitForLibrary();
		LibraryScreenTest.tapMenu(activity, R.id.menu_authenticate);
		((AuthenticationFragment) activity.getFragmentManager().findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG)).showProgressDialog();
		ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
		// The sign-in is created now but started only after recreate(), so it finishes while the
		// new activity is in front.
		SignIn signIn = graph.get(LibraryOperationFactory.class).createSignIn("reader@example.com", "sample-password");

		// recreate() destroys the activity and builds a new one from its saved state;
		// controller.get() then returns the new instance.
		controller.recreate();
		signIn.start(graph.get(BackgroundExecutor.class));
		AppHost.waitForLibrary();

		assertTrue(graph.get(LibraryModel.class).isSignedIn());
		// The lookup is made on the new activity through controller.get(), not on the old
		// reference.
		assertNull(controller.get().getFragmentManager().findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG));
	}
}
