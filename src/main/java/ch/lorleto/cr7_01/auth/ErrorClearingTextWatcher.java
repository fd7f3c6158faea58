package ch.lorleto.cr7_01.auth;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches one text field of the AuthenticationFragment and clears the given error message when
 * the user edits that field.
 */
public class ErrorClearingTextWatcher implements TextWatcher {

  private final AuthenticationFragment _fragment;
  private final int _viewId;
  private final String _errorText;

  public ErrorClearingTextWatcher(AuthenticationFragment fragment, int viewId, String errorText) {
    _fragment = fragment;
    _viewId = viewId;
    _errorText = errorText;
  }

  public String getErrorText() {
    return _errorText;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    _fragment.clearTransientError(_viewId, this, _errorText);
  }
}
