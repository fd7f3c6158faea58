/*
 * Dagger binding that creates NotificationHelper through its no-argument constructor; it has no
 * dependencies to resolve and injects no fields.
 */
package ch.lorleto.cr7_01.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a singleton that is eligible for eager
 * creation.
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper>
    implements Provider<NotificationHelper> {
  public NotificationHelper$$InjectAdapter() {
    super("ch.lorleto.cr7_01.utils.NotificationHelper", "members/ch.lorleto.cr7_01.utils.NotificationHelper", true, NotificationHelper.class);
  }

  
  @Override
  public NotificationHelper get() {
    NotificationHelper result = new NotificationHelper();
    return result;
  }
}
