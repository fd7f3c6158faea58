package ch.lorleto.cr7_01.auth;

import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.ViewerException;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.library.operation.SignIn;
import ch.lorleto.cr7_01.model.PropertyChange;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.utils.operation.Operation;

import java.util.List;

/**
 * An {@code AuthenticationHandler} object listens for a SignIn operation
 * on the library model. Once the sign-in is done, it resolves whether it
 * succeeded and either dismisses the authentication fragment or shows
 * the corresponding error.
 */
public class AuthenticationHandler {

  private final AuthenticationFragment _authFragment;
  private final LibraryModel _libraryModel;


  /**
   * Created through AuthenticationHandlerFactory. Only the fragment is checked for null.
   */
  protected AuthenticationHandler(AuthenticationFragment authFragment, LibraryModel libraryModel) {

    DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");

    if (authFragment == null) {

      throw new IllegalArgumentException("AuthenticationHandler must be "
          + "created with a non-null AuthenticationFragment");
    }

    _authFragment = authFragment;
    _libraryModel = libraryModel;
  }

  /** Listener */
  private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
    @Override
    public void onDispatch(List<PropertyChange<LibraryModel>> value) {
      for (PropertyChange<LibraryModel> pc : value) {
        // Each change of the current operation registers for the new SignIn's completion.
        if (pc.getPropertyName().equals("currentStateChangingOperation")) {
          Operation operation = _libraryModel.getCurrentStateChangingOperation();
          if (operation instanceof SignIn) {
            SignIn signInOperation = (SignIn) operation;
            // addOnce means the done handler runs at most once for each registration.
            signInOperation.getWorkDoneSignal().addOnce(_signInDoneHandler);
          }
        }
      }
    }
  };

  /** Listener */
  private final Signal.Handler<Operation<Void>> _signInDoneHandler= new Signal.Handler<Operation<Void>>() {
    @Override
    public void onDispatch(final Operation<Void> operation) {
      // The done signal may fire off the UI thread, and respondToAuthentication changes views, so
      // the work is posted to the UI thread.
      _authFragment.getActivity().runOnUiThread( new Runnable() {
        public void run() {
          respondToAuthentication((SignIn) operation);
        }
      });
    }
  };

  public void handleAuthentication() {
    _authFragment.clearError();

    // Checking the Internet connection and the inputs.
    if(!_authFragment.validateNetwork() || !_authFragment.validateAuthIdInput() || !_authFragment.validatePasswordInput()){
      return;
    }

    // Show progress dialog
    _authFragment.showProgressDialog();
    // Attaching before signIn ensures the change to currentStateChangingOperation is not missed.
    attach();

    // sign in
    _libraryModel.signIn(_authFragment.getAuthId(), _authFragment.getPassword());
  }

  /**
   * Attaches the handler
   */
  public void attach() {
    _libraryModel.getChangedSignal().add(_changeHandler);
    // A SignIn already under way (attach on resume) sends no change, so its completion is awaited here.
    Operation<?> op = _libraryModel.getCurrentStateChangingOperation();
    if (op instanceof SignIn) {
      ((SignIn) op).getWorkDoneSignal().addOnce(_signInDoneHandler);
    }
    DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
  }

  /**
   * Detaches the handler
   */
  public void detach() {
    DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
    _libraryModel.getChangedSignal().remove(_changeHandler);
    Operation<?> op = _libraryModel.getCurrentStateChangingOperation();

    if (op instanceof SignIn) {
      ((SignIn) op).getWorkDoneSignal().remove(_signInDoneHandler);
    }
  }

  /**
   * Checks the given operation to see if it has any associated error.
   * If there is an error, transient error messages are added to boxes
   * , and the authentication prompt box is not dismissed. Otherwise the
   * authentication prompt box is dismissed.
   */
  public void respondToAuthentication(SignIn op) {

    // The progress dialog is closed whatever the outcome. It also detaches through
    // cleanupAfterDialog.
    _authFragment.dismissDialog();
    if (_libraryModel.isSignedIn()) {
      _authFragment.dismiss();
    } else {
      // A null operation while signed out shows no message.
      if(op != null) {
        Throwable error = op.getThrowable();
        if (error instanceof ViewerException && ((ViewerException) error).temporary) {
          String message = _authFragment.getResources().getString(R.string.authenticationFailedTemporary);
          _authFragment.showTransientError(message);
        } else {
          String message = _authFragment.getResources().getString(R.string.authenticationFailedNotTemporary);
          _authFragment.showTransientError(message);
        }
      }
    }

    // Stop the operation.
    if (op != null) {
      // Called after the result has already been handled.
      op.cancel();
    }

    detach();

  }


}
