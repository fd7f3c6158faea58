/*
 * Creates and injects SignOut operations. attach resolves six service bindings and the Operation
 * members binding. get builds a SignOut through its no-argument constructor and injects it, and
 * injectMembers sets each service field before delegating inherited fields to the Operation
 * binding. Every binding field is assigned only in attach, so linking must finish before get or
 * injectMembers is called.
 */
package ch.lorleto.cr7_01.library.operation;

import ch.lorleto.cr7_01.auth.AuthenticationProvider;
import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.entitlement.EntitlementService;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.persistence.PersistenceManager;
import ch.lorleto.cr7_01.utils.NetworkUtils;
import ch.lorleto.cr7_01.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SignOut$$InjectAdapter extends Binding<SignOut> implements Provider<SignOut>, MembersInjector<SignOut> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<EntitlementService> _entitlementService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SettingsService> _settingsService;
  private Binding<Operation> _operation;

  public SignOut$$InjectAdapter() {
    // A provide key and a members key are both given, so this binding can construct a SignOut as
    // well as inject an existing one. The false argument marks it as not a singleton.
    super("ch.lorleto.cr7_01.library.operation.SignOut", "members/ch.lorleto.cr7_01.library.operation.SignOut", false, SignOut.class);
  }

  @Override
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("ch.lorleto.cr7_01.auth.AuthenticationProvider", SignOut.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("ch.lorleto.cr7_01.entitlement.EntitlementService", SignOut.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("ch.lorleto.cr7_01.library.model.LibraryModel", SignOut.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.NetworkUtils", SignOut.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("ch.lorleto.cr7_01.persistence.PersistenceManager", SignOut.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("ch.lorleto.cr7_01.configuration.SettingsService", SignOut.class);
    // The two extra arguments request the superclass members binding without requiring it to have
    // injectable fields of its own.
    _operation = (Binding<Operation>) linker.requestBinding("members/ch.lorleto.cr7_01.utils.operation.Operation", SignOut.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is listed as a members binding and none as a get binding, because the
    // SignOut constructor takes no injected arguments.
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_operation);
  }

  @Override
  public SignOut get() {
    SignOut result = new SignOut();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SignOut object) {
    object._authenticationProvider = _authenticationProvider.get();
    object._entitlementService = _entitlementService.get();
    object._libraryModel = _libraryModel.get();
    object._networkUtils = _networkUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._settingsService = _settingsService.get();
    // This call runs after the SignOut-specific services are set. SignOut.postConstruct reads
    // _libraryModel, so it must come after this whole method.
    _operation.injectMembers(object);
  }

}
