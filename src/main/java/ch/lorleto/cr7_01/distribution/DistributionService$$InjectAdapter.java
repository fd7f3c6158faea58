/*
 * Builds DistributionService instances for Dagger's runtime graph and fills in their injected
 * fields. The linker first calls attach, which looks up one binding per dependency by its fully
 * qualified type key. getDependencies then reports the constructor's SignalFactory apart from the
 * six field dependencies. get builds the service from the SignalFactory binding and passes it to
 * injectMembers. The binding fields stay null until attach runs, so get and injectMembers must not
 * be called before linking.
 */
package ch.lorleto.cr7_01.distribution;

import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.entitlement.EntitlementService;
import ch.lorleto.cr7_01.image.BitmapFactory;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.DeviceUtils;
import ch.lorleto.cr7_01.utils.HttpUtils;
import ch.lorleto.cr7_01.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DistributionService$$InjectAdapter extends Binding<DistributionService> implements Provider<DistributionService>, MembersInjector<DistributionService> {
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<HttpUtils> httpUtilsBinding;
  private Binding<EntitlementService> entitlementServiceBinding;
  private Binding<SharedPreferencesFactory> sharedPreferencesFactoryBinding;

  public DistributionService$$InjectAdapter() {
    // The first key serves full provision and the members/ key serves field-only injection; true
    // marks the binding as singleton-scoped, matching the service's @Singleton annotation.
    super("ch.lorleto.cr7_01.distribution.DistributionService", "members/ch.lorleto.cr7_01.distribution.DistributionService", true, DistributionService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key must equal the fully qualified name of the requested type, and
    // DistributionService.class is passed as the class that requires it.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("ch.lorleto.cr7_01.signal.SignalFactory", DistributionService.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("ch.lorleto.cr7_01.configuration.SettingsService", DistributionService.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("ch.lorleto.cr7_01.image.BitmapFactory", DistributionService.class);
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.DeviceUtils", DistributionService.class);
    httpUtilsBinding = (Binding<HttpUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.HttpUtils", DistributionService.class);
    entitlementServiceBinding = (Binding<EntitlementService>) linker.requestBinding("ch.lorleto.cr7_01.entitlement.EntitlementService", DistributionService.class);
    sharedPreferencesFactoryBinding = (Binding<SharedPreferencesFactory>) linker.requestBinding("ch.lorleto.cr7_01.utils.SharedPreferencesFactory", DistributionService.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only SignalFactory is needed to construct the object, so it alone goes into the get set; the
    // rest are assigned after construction and count as member dependencies.
    getBindings.add(signalFactoryBinding);
    injectMembersBindings.add(settingsServiceBinding);
    injectMembersBindings.add(bitmapFactoryBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(httpUtilsBinding);
    injectMembersBindings.add(entitlementServiceBinding);
    injectMembersBindings.add(sharedPreferencesFactoryBinding);
  }

  @Override
  public DistributionService get() {
    // Construction comes before field injection, so inside the constructor only the signal factory
    // is usable and the six injected fields are still null.
    DistributionService result = new DistributionService(signalFactoryBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DistributionService object) {
    // These fields are package-visible, which lets this adapter, living in the same package,
    // assign them directly.
    object._settingsService = settingsServiceBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();
    object._deviceUtils = deviceUtilsBinding.get();
    object._httpUtils = httpUtilsBinding.get();
    object._entitlementService = entitlementServiceBinding.get();
    object._sharedPreferencesFactory = sharedPreferencesFactoryBinding.get();
  }
}
