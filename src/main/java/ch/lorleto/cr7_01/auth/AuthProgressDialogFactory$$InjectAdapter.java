/*
 * Dagger binding for AuthProgressDialogFactory. The constructor passes the provide key, the
 * members key, the singleton flag and the required class to Binding, and get builds the factory
 * through its no-argument constructor.
 */
package ch.lorleto.cr7_01.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/** Dagger binding for AuthProgressDialogFactory */
public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory> implements Provider<AuthProgressDialogFactory> {
  public AuthProgressDialogFactory$$InjectAdapter() {
    super("ch.lorleto.cr7_01.auth.AuthProgressDialogFactory", "members/ch.lorleto.cr7_01.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
  }

  @Override public AuthProgressDialogFactory get() {
    return new AuthProgressDialogFactory();
  }
}
