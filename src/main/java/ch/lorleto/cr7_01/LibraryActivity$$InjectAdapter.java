/*
 * Supplies LibraryActivity objects to the Dagger object graph and fills their injected fields. The
 * linker first calls attach, which looks up one binding per injected field plus a members binding
 * for PurchasingActivity. getDependencies then reports those bindings so the graph can link them.
 * After linking, get builds an instance with the no-argument constructor and hands it to
 * injectMembers. injectMembers copies a value from each field binding into the matching field of
 * LibraryActivity, then lets the PurchasingActivity binding fill the inherited fields. Every field
 * binding stays null until attach has run, so get and injectMembers depend on that order.
 */
package ch.lorleto.cr7_01;

import ch.lorleto.cr7_01.auth.AuthProgressDialogFactory;
import ch.lorleto.cr7_01.auth.AuthenticationHandlerFactory;
import ch.lorleto.cr7_01.auth.AuthenticationProvider;
import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.library.PreviewCachingStrategyFactory;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.library.model.LibraryViewModel;
import ch.lorleto.cr7_01.library.preview.FolioPreviewProvider;
import ch.lorleto.cr7_01.persistentcache.PersistentCacheManager;
import ch.lorleto.cr7_01.purchasing.PurchasingActivity;
import ch.lorleto.cr7_01.purchasing.PurchasingServiceFactory;
import ch.lorleto.cr7_01.utils.DeviceUtils;
import ch.lorleto.cr7_01.utils.ExternalIntentHandler;
import ch.lorleto.cr7_01.utils.NetworkUtils;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding that provides {@link LibraryActivity} instances and injects their
 * {@code @Inject} annotated fields.
 */
public final  class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity> implements Provider<LibraryActivity>, MembersInjector<LibraryActivity> {
  private Binding<PreviewCachingStrategyFactory> _cachingStrategyFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<LibraryViewModel> _libraryViewModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<FolioPreviewProvider> _previewProvider;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<PersistentCacheManager> _persistentCacheManager;
  /**
   * Members-only binding for the superclass, so injecting a LibraryActivity also fills the fields
   * PurchasingActivity declares without creating a separate PurchasingActivity.
   */
  private Binding<PurchasingActivity> supertype;

  public LibraryActivity$$InjectAdapter() {
    // The provide key is the plain class name and the members key adds the "members/" prefix; the
    // false flag marks the binding as not singleton, so each get call builds a fresh activity, and
    // LibraryActivity.class is recorded as the class that requires it.
    super("ch.lorleto.cr7_01.LibraryActivity", "members/ch.lorleto.cr7_01.LibraryActivity", false, LibraryActivity.class);
  }

  /**
   * Requests the bindings of the injected fields and of the supertype's members.
   *
   * @param linker to request bindings from.
   */
  public void attach(Linker linker) {
    // Each request names the dependency by its fully qualified type name and passes
    // LibraryActivity.class as the requester, so a missing binding can be reported against this
    // class.
    _cachingStrategyFactory = (Binding<PreviewCachingStrategyFactory>)linker.requestBinding("ch.lorleto.cr7_01.library.PreviewCachingStrategyFactory", LibraryActivity.class);
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("ch.lorleto.cr7_01.library.model.LibraryModel", LibraryActivity.class);
    _libraryViewModel = (Binding<LibraryViewModel>)linker.requestBinding("ch.lorleto.cr7_01.library.model.LibraryViewModel", LibraryActivity.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("ch.lorleto.cr7_01.utils.ExternalIntentHandler", LibraryActivity.class);
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("ch.lorleto.cr7_01.utils.DeviceUtils", LibraryActivity.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("ch.lorleto.cr7_01.configuration.SettingsService", LibraryActivity.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>)linker.requestBinding("ch.lorleto.cr7_01.purchasing.PurchasingServiceFactory", LibraryActivity.class);
    _previewProvider = (Binding<FolioPreviewProvider>)linker.requestBinding("ch.lorleto.cr7_01.library.preview.FolioPreviewProvider", LibraryActivity.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>)linker.requestBinding("ch.lorleto.cr7_01.auth.AuthenticationHandlerFactory", LibraryActivity.class);
    _authenticationProvider = (Binding<AuthenticationProvider>)linker.requestBinding("ch.lorleto.cr7_01.auth.AuthenticationProvider", LibraryActivity.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>)linker.requestBinding("ch.lorleto.cr7_01.auth.AuthProgressDialogFactory", LibraryActivity.class);
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor", LibraryActivity.class);
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("ch.lorleto.cr7_01.utils.NetworkUtils", LibraryActivity.class);
    _persistentCacheManager = (Binding<PersistentCacheManager>)linker.requestBinding("ch.lorleto.cr7_01.persistentcache.PersistentCacheManager", LibraryActivity.class);
    // The "members/" prefix requests injection of PurchasingActivity's own fields rather than a
    // provider of new PurchasingActivity instances.
    supertype = (Binding<PurchasingActivity>)linker.requestBinding("members/ch.lorleto.cr7_01.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
  }

  /**
   * Returns the binding's dependencies. Dependencies must be requested from {@code linker} in {@link #attach(Linker)}.
   *
   * @param getBindings the bindings to this binding's {@link Provider#get()
   * provider}.
   * @param injectMembersBindings the {@link MembersInjector members injector}
   *     bindings associated with this binding's injectee.
   */
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and getBindings is left untouched, because get
    // calls the no-argument constructor and needs nothing beyond what injectMembers uses.
    injectMembersBindings.add(_cachingStrategyFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_libraryViewModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_previewProvider);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_persistentCacheManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * Creates a new instance and injects its members.
   */
  public LibraryActivity get() {
    // The no-argument constructor needs no bindings; all dependencies arrive afterwards through
    // injectMembers.
    LibraryActivity result = new LibraryActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instances.
   *
   * @param object the instance whose members should be injected.
   */
  public void injectMembers(LibraryActivity object) {
    // Each field takes whatever its binding's get returns at this moment, so whether a value is
    // shared or new is decided by that binding, not here. The fields are assigned directly from
    // this class, which is why LibraryActivity declares them with package access.
    object._cachingStrategyFactory = _cachingStrategyFactory.get();
    object._libraryModel = _libraryModel.get();
    object._libraryViewModel = _libraryViewModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._previewProvider = _previewProvider.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._persistentCacheManager = _persistentCacheManager.get();
    // The superclass fields are filled last, after all of LibraryActivity's own fields.
    supertype.injectMembers(object);
  }

}
