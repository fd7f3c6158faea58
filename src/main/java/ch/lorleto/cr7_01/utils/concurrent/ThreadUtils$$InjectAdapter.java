/*
 * Dagger binding for ThreadUtils, keyed by its fully qualified name. get returns a new ThreadUtils
 * from the no-argument constructor, with no member injection.
 */
package ch.lorleto.cr7_01.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {

  public ThreadUtils$$InjectAdapter() {
    super("ch.lorleto.cr7_01.utils.concurrent.ThreadUtils", "members/ch.lorleto.cr7_01.utils.concurrent.ThreadUtils", true, ThreadUtils.class);
  }

  @Override
  public ThreadUtils get() {
    ThreadUtils result = new ThreadUtils();
    return result;
  }

}
