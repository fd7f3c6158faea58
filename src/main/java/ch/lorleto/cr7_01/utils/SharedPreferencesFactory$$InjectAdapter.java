/*
 * Dagger binding that creates SharedPreferencesFactory through its no-argument constructor; attach
 * is not overridden because the binding has no dependencies and injects no fields.
 */
package ch.lorleto.cr7_01.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a singleton that is eligible for eager
 * creation.
 */
public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory>
    implements Provider<SharedPreferencesFactory> {
  public SharedPreferencesFactory$$InjectAdapter() {
    super("ch.lorleto.cr7_01.utils.SharedPreferencesFactory", "members/ch.lorleto.cr7_01.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
  }

  
  @Override
  public SharedPreferencesFactory get() {
    SharedPreferencesFactory result = new SharedPreferencesFactory();
    return result;
  }
}
