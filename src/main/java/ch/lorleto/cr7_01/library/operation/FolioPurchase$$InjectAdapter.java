/*
 * Injects FolioPurchase's members through Dagger: attach asks the Linker for bindings of the four
 * services and of Operation's members, getDependencies reports them all as members-injection
 * dependencies, and injectMembers copies each service into the matching FolioPurchase field and
 * then runs the supertype's injection. attach must run before injectMembers, since the binding
 * fields stay null until then.
 */
package ch.lorleto.cr7_01.library.operation;

import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.entitlement.EntitlementService;
import ch.lorleto.cr7_01.persistence.PersistenceManager;
import ch.lorleto.cr7_01.purchasing.PurchasingServiceFactory;
import ch.lorleto.cr7_01.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Offers only members injection, not construction, so FolioPurchase instances are built elsewhere
 * and passed in to be filled.
 */
public final class FolioPurchase$$InjectAdapter extends Binding<FolioPurchase>
    implements MembersInjector<FolioPurchase> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<TrackerService> _trackerService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<PersistenceManager> _persistenceManager;
  /**
   * Binding for Operation's own injected members, so fields declared on the superclass are filled
   * as well.
   */
  private Binding<Operation> supertype;

  public FolioPurchase$$InjectAdapter() {
    // The provide key is null and only the "members/" key is given, so this binding cannot supply
    // new instances; the false flag makes it non-singleton.
    super(null, "members/ch.lorleto.cr7_01.library.operation.FolioPurchase", false, FolioPurchase.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("ch.lorleto.cr7_01.entitlement.EntitlementService", FolioPurchase.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("ch.lorleto.cr7_01.analytics.TrackerService", FolioPurchase.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("ch.lorleto.cr7_01.purchasing.PurchasingServiceFactory", FolioPurchase.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("ch.lorleto.cr7_01.persistence.PersistenceManager", FolioPurchase.class);
    // The "members/" key asks for the Operation field injector rather than for an Operation
    // instance.
    supertype = (Binding<Operation>) linker.requestBinding("members/ch.lorleto.cr7_01.utils.operation.Operation", FolioPurchase.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and getBindings stays empty, since nothing is
    // injected through a constructor.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FolioPurchase object) {
    object._entitlementService = _entitlementService.get();
    object._trackerService = _trackerService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._persistenceManager = _persistenceManager.get();
    // Runs after the four subclass fields are set.
    supertype.injectMembers(object);
  }

}
