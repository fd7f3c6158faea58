/*
 * Checks that the sign-in dialog's error text clears as soon as the user edits a field. The
 * fragment is built by hand with its collaborators taken from the app's object graph and is shown
 * on a plain activity. Its pending transaction is executed so that the dialog exists before its
 * views are looked up.
 */
package ch.lorleto.cr7_01.auth;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.utils.ExternalIntentHandler;
import ch.lorleto.cr7_01.utils.NetworkUtils;

import dagger.ObjectGraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationFragmentTest {

	@Test
	public void editingClearsTheError() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
		LibraryModel libraryModel = graph.get(LibraryModel.class);
		AuthenticationFragment fragment = new AuthenticationFragment();
		fragment.init(libraryModel, graph.get(AuthenticationHandlerFactory.class), graph.get(AuthProgressDialogFactory.class),
				graph.get(NetworkUtils.class), graph.get(SettingsService.class), graph.get(ExternalIntentHandler.class));
		fragment.show(activity.getFragmentManager(), "authDialog");
		// Without this the show transaction would still be queued and getDialog() would return
		// null.
		activity.getFragmentManager().executePendingTransactions();
		Dialog dialog = fragment.getDialog();
		TextView error = (TextView) dialog.findViewById(R.id.auth_error_text);

		((EditText) dialog.findViewById(R.id.auth_edit_id)).setText("reader@example.com");
		// An id without a password makes the positive button set the no-password error.
		dialog.findViewById(R.id.auth_button_positive).performClick();

		assertEquals(activity.getString(R.string.authenticationNoPassword), error.getText().toString());

		((EditText) dialog.findViewById(R.id.auth_edit_password)).setText("p");
		// Typing a single character into the password field empties the error.
		assertEquals("", error.getText().toString());
	}
}
