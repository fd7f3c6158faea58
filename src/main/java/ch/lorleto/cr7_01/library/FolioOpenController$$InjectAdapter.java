/*
 * Dagger binding that both provides and injects FolioOpenController: get builds one with the
 * no-argument constructor, then injectMembers sets its settings service from the binding obtained
 * in attach.
 */
package ch.lorleto.cr7_01.library;

import ch.lorleto.cr7_01.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} for {@link FolioOpenController}.
 */
public final class FolioOpenController$$InjectAdapter extends Binding<FolioOpenController>
    implements Provider<FolioOpenController>, MembersInjector<FolioOpenController> {

  private Binding<SettingsService> _settingsService;

  public FolioOpenController$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the class's @Singleton, so the
    // graph keeps a single instance.
    super("ch.lorleto.cr7_01.library.FolioOpenController", "members/ch.lorleto.cr7_01.library.FolioOpenController", true, FolioOpenController.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("ch.lorleto.cr7_01.configuration.SettingsService", FolioOpenController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependentBindings) {
    dependentBindings.add(_settingsService);
  }

  @Override
  public FolioOpenController get() {
    FolioOpenController result = new FolioOpenController();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioOpenController object) {
    object._settingsService = _settingsService.get();
  }

}
