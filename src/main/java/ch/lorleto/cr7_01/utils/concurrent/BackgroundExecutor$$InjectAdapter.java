/*
 * Dagger binding for BackgroundExecutor, keyed by its fully qualified name with a members/ key
 * alongside. get builds each instance with the no-argument constructor and performs no member
 * injection.
 */
package ch.lorleto.cr7_01.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that provides {@link BackgroundExecutor} instances.
 */
public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> 
{
  public BackgroundExecutor$$InjectAdapter() 
  {
    super( "ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor", "members/ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class );
  }

  @Override
  public BackgroundExecutor get()
  {
    BackgroundExecutor result = new BackgroundExecutor();
    return result;
  }
}
