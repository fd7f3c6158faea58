/*
 * Dagger members-injection binding for CoverGridView. attach looks up the bindings for the
 * settings service, library model and asset utilities by key. getDependencies reports them so the
 * graph links them first, and injectMembers copies their instances into the view's package-visible
 * fields. CoverGridView's constructors call inject on the application graph, which reaches this
 * code before processAttributes reads those fields.
 */
package ch.lorleto.cr7_01.library;

import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.utils.AssetUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} for {@link CoverGridView}.
 */
public final class CoverGridView$$InjectAdapter extends Binding<CoverGridView>
    implements MembersInjector<CoverGridView> {

  private Binding<SettingsService> _settingsService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<AssetUtils> _assetUtils;

  public CoverGridView$$InjectAdapter() {
    // A null provide key together with the "members/" key means this binding only fills fields and
    // never creates a CoverGridView itself.
    super(null, "members/ch.lorleto.cr7_01.library.CoverGridView", false, CoverGridView.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("ch.lorleto.cr7_01.configuration.SettingsService", CoverGridView.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("ch.lorleto.cr7_01.library.model.LibraryModel", CoverGridView.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.AssetUtils", CoverGridView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependentBindings) {
    dependentBindings.add(_settingsService);
    dependentBindings.add(_libraryModel);
    dependentBindings.add(_assetUtils);
  }

  @Override
  public void injectMembers(CoverGridView object) {
    object._settingsService = _settingsService.get();
    object._libraryModel = _libraryModel.get();
    object._assetUtils = _assetUtils.get();
  }

}
