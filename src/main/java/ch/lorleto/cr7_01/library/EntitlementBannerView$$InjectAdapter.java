/*
 * Dagger members-injection binding for EntitlementBannerView. attach resolves the settings service
 * and both API factory bindings by key, and getDependencies declares them so the linker resolves
 * them before use. injectMembers assigns their instances to the view's fields. The view's
 * constructor triggers this through the application graph, so the factories are set before
 * onFinishInflate uses them.
 */
package ch.lorleto.cr7_01.library;

import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.library.api.AuthenticationApiFactory;
import ch.lorleto.cr7_01.library.api.LibraryModelApiFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} for {@link EntitlementBannerView}.
 */
public final class EntitlementBannerView$$InjectAdapter extends Binding<EntitlementBannerView>
    implements MembersInjector<EntitlementBannerView> {

  private Binding<SettingsService> _settingsService;
  private Binding<AuthenticationApiFactory> _authenticationApiFactory;
  private Binding<LibraryModelApiFactory> _libraryModelApiFactory;

  public EntitlementBannerView$$InjectAdapter() {
    // With no provide key and a false singleton flag, this binding only injects fields; the view
    // itself is created by layout inflation, not by the graph.
    super(null, "members/ch.lorleto.cr7_01.library.EntitlementBannerView", false, EntitlementBannerView.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("ch.lorleto.cr7_01.configuration.SettingsService", EntitlementBannerView.class);
    _authenticationApiFactory = (Binding<AuthenticationApiFactory>) linker.requestBinding("ch.lorleto.cr7_01.library.api.AuthenticationApiFactory", EntitlementBannerView.class);
    _libraryModelApiFactory = (Binding<LibraryModelApiFactory>) linker.requestBinding("ch.lorleto.cr7_01.library.api.LibraryModelApiFactory", EntitlementBannerView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependentBindings) {
    dependentBindings.add(_settingsService);
    dependentBindings.add(_authenticationApiFactory);
    dependentBindings.add(_libraryModelApiFactory);
  }

  @Override
  public void injectMembers(EntitlementBannerView object) {
    object._settingsService = _settingsService.get();
    object._authenticationApiFactory = _authenticationApiFactory.get();
    object._libraryModelApiFactory = _libraryModelApiFactory.get();
  }

}
