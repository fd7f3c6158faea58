/*
 * Supplies SettingsService instances to the Dagger object graph. attach looks up a binding for
 * each of the four constructor dependencies by key. getDependencies reports those bindings to the
 * linker, and get builds a new SettingsService from their current values. attach must run before
 * get, because get dereferences the fields that attach fills.
 */
package ch.lorleto.cr7_01.configuration;

import ch.lorleto.cr7_01.utils.NetworkUtils;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code SettingsService}.
 */
public final class SettingsService$$InjectAdapter extends Binding<SettingsService>
    implements Provider<SettingsService> {

  private Binding<ConfigService> configService;
  private Binding<LocalSettingsReader> localSettingsReader;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<NetworkUtils> networkUtils;

  public SettingsService$$InjectAdapter() {
    // The key strings must equal the fully qualified class name, and true flags singleton scope,
    // which matches the @Singleton on SettingsService.
    super("ch.lorleto.cr7_01.configuration.SettingsService", "members/ch.lorleto.cr7_01.configuration.SettingsService", true, SettingsService.class);
  }

  @Override
  public void attach(Linker linker) {
    configService = (Binding<ConfigService>) linker.requestBinding("ch.lorleto.cr7_01.configuration.ConfigService", SettingsService.class);
    localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("ch.lorleto.cr7_01.configuration.LocalSettingsReader", SettingsService.class);
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor", SettingsService.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.NetworkUtils", SettingsService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only getBindings is filled, because SettingsService takes all of its dependencies through
    // its constructor.
    getBindings.add(configService);
    getBindings.add(localSettingsReader);
    getBindings.add(backgroundExecutor);
    getBindings.add(networkUtils);
  }

  @Override
  public SettingsService get() {
    // Arguments follow the constructor's order: config service, local reader, executor, network
    // utils.
    return new SettingsService(configService.get(), localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get());
  }

}
