/*
 * Gives Dagger a shared OperationManager. attach looks up the BackgroundExecutor binding,
 * getDependencies lists it under getBindings because it is a constructor argument, and get passes
 * the resolved executor to the constructor.
 */
package ch.lorleto.cr7_01.utils.operation;

import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link OperationManager OperationManager}
 */
public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager>{

  private Binding<BackgroundExecutor> executor;

  public OperationManager$$InjectAdapter() {
    // IS_SINGLETON marks this binding for one shared instance, matching @Singleton on
    // OperationManager.
    super("ch.lorleto.cr7_01.utils.operation.OperationManager", "members/ch.lorleto.cr7_01.utils.operation.OperationManager", IS_SINGLETON, OperationManager.class);
  }

  /* (non-Javadoc)
   * @see dagger.internal.Binding#attach(dagger.internal.Linker)
   */
  @Override public void attach(Linker linker) {
    executor = (Binding<BackgroundExecutor>)linker.requestBinding("ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor", OperationManager.class);
  }

  /* (non-Javadoc)
   * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(executor);
  }

  /* (non-Javadoc)
   * @see javax.inject.Provider#get()
   */
  @Override public OperationManager get() {
    // The constructor submits its first background id request to this executor at once.
    OperationManager result = new OperationManager(executor.get());
    return result;
  }
}
