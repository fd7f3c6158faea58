/*
 * Shows a cancelable, indeterminate progress dialog with the sign-in wait message. When the user
 * cancels it, it calls back into the AuthenticationFragment so the fragment detaches its sign-in
 * handler and clears its progress flag.
 */
package ch.lorleto.cr7_01.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ch.lorleto.cr7_01.R;

/**
 * Indeterminate progress dialog shown while signing in.
 */
public class AuthProgressDialog extends DialogFragment {

  /**
   * Set through setAuthFragment, both when the dialog is first shown and on resume; onCancel uses
   * it with no null check.
   */
  private AuthenticationFragment _fragment = null;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    ProgressDialog pDialog;

    pDialog = new ProgressDialog(getActivity());
    pDialog.setMessage(getResources().getString(R.string.authenticationWaitIndeterminate));
    pDialog.setIndeterminate(true);
    pDialog.setCancelable(true);
    return pDialog;
  }

  @Override
  public void onCancel (DialogInterface dialog) {
    _fragment.cleanupAfterDialog();
  }

  public void setAuthFragment(AuthenticationFragment fragment) { _fragment = fragment; }

}
