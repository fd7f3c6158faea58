/*
 * Supplies Operation instances to Dagger. attach looks up the manager, signal factory and executor
 * bindings by key. getDependencies reports them as member-injection dependencies. get builds an
 * Operation with its no-argument constructor and fills the three injected fields through
 * injectMembers. attach must run before get or injectMembers, because the binding fields stay null
 * until then.
 */
package ch.lorleto.cr7_01.utils.operation;

import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link Operation Operation}
 */
public final class Operation$$InjectAdapter extends Binding<Operation> implements Provider<Operation>, MembersInjector<Operation>{

  private Binding<OperationManager> _operationManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public Operation$$InjectAdapter() {
    // NOT_SINGLETON makes each get() call yield a new Operation, and the second key names its
    // members-injection binding.
    super("ch.lorleto.cr7_01.utils.operation.Operation<T>", "members/ch.lorleto.cr7_01.utils.operation.Operation", NOT_SINGLETON, Operation.class);
  }

  /* (non-Javadoc)
   * @see dagger.internal.Binding#attach(dagger.internal.Linker)
   */
  @Override public void attach(Linker linker) {
    _operationManager = (Binding<OperationManager>) linker.requestBinding("ch.lorleto.cr7_01.utils.operation.OperationManager", Operation.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("ch.lorleto.cr7_01.signal.SignalFactory", Operation.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor", Operation.class);
  }

  /* (non-Javadoc)
   * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into injectMembersBindings rather than getBindings because they are set on
    // fields after construction, not passed to a constructor.
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  /* (non-Javadoc)
   * @see javax.inject.Provider#get()
   */
  @Override public Operation get() {
    Operation result = new Operation();
    injectMembers(result);
    return result;
  }

  /* (non-Javadoc)
   * @see dagger.MembersInjector#injectMembers(java.lang.Object)
   */
  @Override public void injectMembers(Operation object) {
    // These fields must be filled before postConstruct runs, since it creates signals from
    // _signalFactory and registers with _operationManager.
    object._operationManager = _operationManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }
}
