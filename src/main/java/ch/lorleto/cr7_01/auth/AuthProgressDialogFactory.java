/*
 * Singleton factory, built by injection, that returns a fresh AuthProgressDialog on each call.
 */
package ch.lorleto.cr7_01.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory for creating AuthProgressDialog.
 */
@Singleton
public class AuthProgressDialogFactory {

  @Inject
  public AuthProgressDialogFactory() {}

  public AuthProgressDialog createAuthProgressDialog() {
    return new AuthProgressDialog();
  }
}
