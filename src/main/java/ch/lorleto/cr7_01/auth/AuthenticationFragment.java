package ch.lorleto.cr7_01.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.parser.OverlayType;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.library.operation.SignIn;
import ch.lorleto.cr7_01.utils.ExternalIntentHandler;
import ch.lorleto.cr7_01.utils.NetworkUtils;
import ch.lorleto.cr7_01.utils.UriUtils;
import ch.lorleto.cr7_01.utils.operation.Operation;

import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Sign-in dialog. init must be called before onCreateDialog, which uses the injected factories and
 * settings.
 */
public class AuthenticationFragment extends DialogFragment {

  public static final String AUTH_PROGRESS_DIALOG_TAG = "AuthProgressDialog";

  AuthenticationHandlerFactory _authenticationHandlerFactory;
  AuthProgressDialogFactory _authProgressDialogFactory;
  LibraryModel _libraryModel;
  NetworkUtils _networkUtils;
  SettingsService _settingsService;
  ExternalIntentHandler _externalIntentHandler;

  /**
   * Bundle key for the progress flag. Error texts are saved under keys made from EditText view
   * ids, as Integer.toString(viewId).
   */
  private static final String PROGRESS_DIALOG_SHOWING = "progressDialogShowing";

  private View _view = null;
  /**
   * Maps EditText view id to that view's active clearing watcher. It holds at most the id and
   * password fields.
   */
  private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);
  /**
   * Kept across recreation through PROGRESS_DIALOG_SHOWING, so onResume can reconnect to the
   * running sign-in.
   */
  private boolean progressDialogShowing = false;

  private AuthenticationHandler _handler = null;

  // Event For "Forgot password"
  private View.OnClickListener _forgotPasswordListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The URL is read again on every click. connectWebLink only checked it when the view was
      // built.
      Uri _forgotPassUri = Uri.parse(_settingsService.getString("SignInUi/ForgotPasswordUrl"));
      _externalIntentHandler.handleUriWithAnalytics(_forgotPassUri, null, OverlayType.APPLICATION);
    }
  };

  // Event For "Create account"
  private View.OnClickListener _createAccountListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Uri _createAccountUri = Uri.parse(_settingsService.getString("SignInUi/CreateAccountUrl"));
      _externalIntentHandler.handleUriWithAnalytics(_createAccountUri, null, OverlayType.APPLICATION);
    }
  };

  // Event for  "Sign in" button
  private View.OnClickListener _signInButtonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      _handler.handleAuthentication();
    }
  };

  // Event for  "Done" of the keyboard when writing password and pressing enter.
  private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener() {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      // Fires on the keyboard Done action or a hardware Enter. Returning false leaves the default
      // editor handling in place.
      if (actionId == EditorInfo.IME_ACTION_DONE ||
          ((null != event) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
              && (KeyEvent.ACTION_DOWN == event.getAction()))) {
        _handler.handleAuthentication();
      }

      return false;
    }
  };

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setTitle(getResources().getString(R.string.authenticationDialogTitle));
    builder.setIcon(R.drawable.ic_auth);

    // The authentication handler handles all sign-in requests and responses,
    // as well as showing error/error-clearing messages.
    _handler = _authenticationHandlerFactory.createAuthenticationHandler(this);

    // Layout built
    // Event Listeners are per auth, so creating handler first and assigning Listeners AFTER is OK.
    _view = getActivity().getLayoutInflater().inflate(R.layout.view_authentication, null);

    final Button signInButton = (Button) _view.findViewById(R.id.auth_button_positive);
    signInButton.setOnClickListener(_signInButtonClickListener);

    final EditText editPassword = (EditText) _view.findViewById(R.id.auth_edit_password);
    editPassword.setOnEditorActionListener(_doneButtonHandler);

    // Assigning correspondent listeners
    connectWebLink(R.id.auth_forgot_password, "SignInUi/ForgotPasswordUrl", _forgotPasswordListener);
    connectWebLink(R.id.auth_create_account, "SignInUi/CreateAccountUrl", _createAccountListener);

    if (savedInstanceState != null) {

      // Handles restoring the "error" state.
      restoreTextWatchers(savedInstanceState);

      // The dialog is being recreated while the progress dialog was showing.
      if (savedInstanceState.getBoolean(PROGRESS_DIALOG_SHOWING)) {
        progressDialogShowing = true;
      }
    }

    builder.setView(_view);

    Dialog d = builder.create();
    // Touching outside the dialog cancels the sign-in dialog itself.
    d.setCanceledOnTouchOutside(true);
    return d;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Runs on every resume, so the no-network message appears or clears when the user comes back.
    validateNetwork();

    // Auth ID focus listener
    EditText editId = (EditText) _view.findViewById(R.id.auth_edit_id);
    // setOnFocusChangeListener replaces any earlier listener, so repeated resumes do not stack
    // listeners. Leaving a field checks it.
    editId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          validateAuthIdInput();
        }
      }
    });

    // Password focus listener
    EditText editPassword = (EditText) _view.findViewById(R.id.auth_edit_password);
    editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          validatePasswordInput();
        }
      }
    });

    // After recreation the restored progress dialog has a null _fragment until it is reattached
    // here.
    if (progressDialogShowing) {

      // Reattach this fragment to the existing progress dialog
      ((AuthProgressDialog) getFragmentManager().findFragmentByTag(AUTH_PROGRESS_DIALOG_TAG)).setAuthFragment(this);

      Operation op = _libraryModel.getCurrentStateChangingOperation();
      // A SignIn that is not done is still waiting, so the handler is reattached. Any other
      // operation, or none, is handled as finished.
      if (op instanceof SignIn && !op.isDone()) {

        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
        _handler.attach();
      }
      // The sign-in is no longer running: dismiss the dialog and report the result
      else {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
        dismissDialog();
        if(op instanceof SignIn) {
          _handler.respondToAuthentication((SignIn) op);
        }
        else {
          // With a null operation, respondToAuthentication shows no error. It only closes the
          // dialog if already signed in.
          _handler.respondToAuthentication(null);
        }
      }
    }

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Each watcher's message is stored under its view id as a string. restoreTextWatcher reads the
    // same keys.
    for (int i = 0; i < _viewsWithTextWatchers.size(); ++i) {
      int key = _viewsWithTextWatchers.keyAt(i);
      String errorMessage = _viewsWithTextWatchers.get(key).getErrorText();
      outState.putString(Integer.toString(key), errorMessage);
    }

    // Store whether or not the progress dialog was visible.
    if (progressDialogShowing) {
      // Only true is written. A missing key reads back as false in onCreateDialog.
      outState.putBoolean(PROGRESS_DIALOG_SHOWING, true);
    }


  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops sign-in callbacks while paused. onResume reattaches if the SignIn is still running.
    _handler.detach();
  }

  /**
   * Returns the value in the authorization text box.
   */
  public String getAuthId() {
    final EditText editId = (EditText) _view.findViewById(R.id.auth_edit_id);
    return editId.getText().toString();
  }

  /**
   * Returns the value in the password text box.
   */
  public String getPassword() {
    final EditText editPassword = (EditText) _view.findViewById(R.id.auth_edit_password);
    return editPassword.getText().toString();
  }

  /**
   * Shows an error that appears in the error text field, unless another error
   * is already shown. Unlike showTransientError, does not add any text watcher.
   * Returns true if an error was showed.
   */
  public boolean showError(String message) {
    boolean activeMessageExists = false;
    TextView errorTextView = (TextView) _view.findViewById(R.id.auth_error_text);

    // Checking if there was already something else there.
    if (errorTextView.getText() != null && errorTextView.getText().length() >= 1) {
      activeMessageExists = true;
    } else {
      errorTextView.setText(message);
    }
    return !activeMessageExists;
  }

  /**
   * Clears the error message with the matching string that appears in the
   * error text field. If no error message matches the passed string, no
   * message is dismissed. Returns true if a message was cleared.
   */
  public boolean clearError(String message) {
    boolean messageCleared = false;
    TextView errorTextView = (TextView) _view.findViewById(R.id.auth_error_text);

    // Clears only when the displayed text equals this exact message, so one source cannot clear
    // another's error.
    if (errorTextView.getText() != null && errorTextView.getText().equals(message)) {
      errorTextView.setText("");
      messageCleared = true;
    }
    return messageCleared;
  }

  /**
   * Clears error message in the error text field. Returns true if a message was cleared.
   */
  public boolean clearError() {
    boolean messageCleared = false;
    TextView errorTextView = (TextView) _view.findViewById(R.id.auth_error_text);

    // Watcher removal is posted, so it happens after the current callback returns.
    if (errorTextView.getText() != null && errorTextView.getText().length() > 0) {
      errorTextView.setText("");
      messageCleared = true;

      // Removing text watchers if clearing errors, they aren't needed anymore.
      for (int i = 0; i < _viewsWithTextWatchers.size(); ++i) {
        int key = _viewsWithTextWatchers.keyAt(i);
        removeTextWatcher(key, _viewsWithTextWatchers.get(key));
      }
      _viewsWithTextWatchers.clear();

    }

    return messageCleared;
  }

  /**
   * Prints out the error in the box in the middle of the auth window,
   * but also adds a text watcher to both textboxes. If any of these is modified,
   * the passed error message is cleared
   */
  public void showTransientError(String message) {
    // Watchers are added only if this message was actually shown, so they never clear text they
    // did not set.
    boolean guardWatchers = showError(message);
    if (guardWatchers) {
      addClearingTextWatcher(R.id.auth_edit_id, message);
      addClearingTextWatcher(R.id.auth_edit_password, message);
    }


  }

  /**
   * Prints out the error in the box in the middle of the auth window,
   * but also adds a text watcher to the specified textbox. If this is modified,
   * the passed error message is cleared
   */
  public void showTransientError(String message, int editTextViewId) {
    boolean messageShown = showError(message);

    // Same rule as above. No watcher is added when another message is already displayed.
    if (messageShown) {
      addClearingTextWatcher(editTextViewId, message);
    }
  }

  /**
   * Clear transient Error (called from the text changed watcher)
   */
  public void clearTransientError(int id, ErrorClearingTextWatcher textWatcher, String message) {

    // Cleanup is dictated by the messaging box's state.
    boolean cleanup = clearError(message);
    // If the message was already replaced or cleared, the watcher stays attached and in the map.
    if (cleanup) {
      _viewsWithTextWatchers.delete(id);
      removeTextWatcher(id, textWatcher);
    }
  }

  public boolean validateAuthIdInput() {
    final EditText editId = (EditText) _view.findViewById(R.id.auth_edit_id);
    // Only checks for empty input. Whitespace-only ids pass.
    boolean idIsValid = !Strings.isNullOrEmpty(editId.getText().toString());
    if (!idIsValid) {
      showTransientError(getResources().getString(R.string.authenticationBadUsername), R.id.auth_edit_id);
    }
    return idIsValid;
  }

  public boolean validatePasswordInput() {
    String password = getPassword();
    boolean passwordIsValid = false;
    if (password != null && password.length() > 0) {
      passwordIsValid = true;
    } else {
      showTransientError(getResources().getString(R.string.authenticationNoPassword), R.id.auth_edit_password);
    }
    return passwordIsValid;
  }

  /**
   * The no-network message gets no watcher. It goes away only when a later call finds a network,
   * or when clearError() runs.
   */
  public boolean validateNetwork() {
    boolean isNetworkAvailable = false;
    String message = getResources().getString(R.string.authenticationNoNetwork);

    isNetworkAvailable = _networkUtils.isOnline();
    if (!isNetworkAvailable) {
      showError(message);
    }
    else {
      clearError(message);
    }
    return isNetworkAvailable;
  }

  public void showProgressDialog() {

    AuthProgressDialog authProgressDialog = _authProgressDialogFactory.createAuthProgressDialog();
    authProgressDialog.setAuthFragment(this);
    authProgressDialog.show(getFragmentManager(), AUTH_PROGRESS_DIALOG_TAG);
    // The flag is persisted in onSaveInstanceState, so a recreated fragment can reconnect to this
    // dialog.
    progressDialogShowing = true;

    DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", authProgressDialog.toString());
  }

  public void dismissDialog() {
    AuthProgressDialog progressDialog =
        (AuthProgressDialog) getFragmentManager().findFragmentByTag(AUTH_PROGRESS_DIALOG_TAG);

    if (progressDialog != null) {
      progressDialog.dismiss();
    } else {
      // This is an expected case if the user cancelled his or her authentication request
      // previously and the sign-in result comes back afterwards.
      DpsLog.i(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
    }
    // Runs even when no dialog is found, so the handler is always detached and the flag is always
    // reset.
    cleanupAfterDialog();

  }

  /**
   * Also called from AuthProgressDialog.onCancel when the user cancels the progress dialog.
   */
  public void cleanupAfterDialog() {
    // Clean up the state change detector, we're done authenticating.
    _handler.detach();
    progressDialogShowing = false;
  }


  /*
   * Text watcher methods
   */
  private void restoreTextWatchers(Bundle savedInstanceState) {
    restoreTextWatcher(savedInstanceState, R.id.auth_edit_id);
    restoreTextWatcher(savedInstanceState, R.id.auth_edit_password);
  }

  private void restoreTextWatcher(Bundle savedInstanceState, int viewId) {
    // The key format matches onSaveInstanceState. A field with no saved error gets no watcher.
    String errText = savedInstanceState.getString(Integer.toString(viewId));
    if (errText != null) {
      addClearingTextWatcher(viewId, errText);
    }
  }

  private void addClearingTextWatcher(int viewId, String errMessage) {
    EditText editText = (EditText) _view.findViewById(viewId);
    addClearingTextWatcherToView(editText, errMessage);
  }

  private void addClearingTextWatcherToView(EditText editText, String errMessage) {
    // The new watcher is added before the old one is removed. Because removal is posted, both can
    // be attached briefly.
    ErrorClearingTextWatcher ectw = new ErrorClearingTextWatcher(this, editText.getId(), errMessage);
    editText.addTextChangedListener(ectw);

    // A previous watcher on the same view is replaced by the new one.
    ErrorClearingTextWatcher old = _viewsWithTextWatchers.get(editText.getId());
    if (old != null) {
      removeTextWatcher(editText.getId(), old);
      DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", editText.getId(), errMessage);
    }

    _viewsWithTextWatchers.put(editText.getId(), ectw);
  }

  private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher) {

    final EditText foundView = (EditText) _view.findViewById(editTextId);

    // Deferred to the view's message queue, so a watcher can request its own removal from inside
    // its text-changed callback.
    foundView.post(new Runnable() {
      @Override
      public void run() {
        foundView.removeTextChangedListener(textWatcher);

        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", editTextId, textWatcher.getErrorText());
      }
    });

  }


  /**
   * Makes various web pages openable into browser external windows.
   */
  private void connectWebLink(int id, String linkUriKey, View.OnClickListener listener) {
    TextView textView = (TextView) _view.findViewById(id);
    String urlValue = _settingsService.getString(linkUriKey);
    if (urlValue != null) {
      // Only hook up the link if the configured value parses as a URI with a scheme;
      // otherwise the link is hidden.
      URI uri = null;
      try {
        uri = UriUtils.stringToJavaUri(urlValue);
      } catch (URISyntaxException e) {
        DpsLog.w(DpsLogCategory.AUTHENTICATION, e, "unable to parse a valid URL from the text in the configuration file: %s", urlValue);
      }
      // A value without a scheme prefix, or one that fails to parse, hides the link instead of
      // wiring a click.
      if (uri != null && uri.getScheme() != null) {
        textView.setOnClickListener(listener);
      } else {
        textView.setVisibility(View.GONE);
      }
    } else {
      textView.setVisibility(View.GONE);
    }
  }

  /**
   * Initialization for the fragment's dependencies.
   */
  public void init(LibraryModel libraryModel, AuthenticationHandlerFactory authenticationHandlerFactory, AuthProgressDialogFactory authProgressDialogFactory,
                   NetworkUtils networkUtils, SettingsService settingsService, ExternalIntentHandler externalIntentHandler) {

    // Every dependency is only assigned here. Nothing in this class checks these for null.
    _libraryModel = libraryModel;
    _authenticationHandlerFactory = authenticationHandlerFactory;
    _authProgressDialogFactory = authProgressDialogFactory;
    _networkUtils = networkUtils;
    _settingsService = settingsService;
    _externalIntentHandler = externalIntentHandler;
  }
}
