/*
 * Supplies and injects TocActivity from the dependency graph. attach looks up the bindings for the
 * two injected fields and for DpsActivity's members, and getDependencies reports all three so the
 * graph can check them. get builds a new activity and runs injectMembers on it. injectMembers
 * fills this class's fields first, then lets the supertype binding fill the inherited ones.
 */
package ch.lorleto.cr7_01.folioview.toc;

import ch.lorleto.cr7_01.folioview.model.FolioViewModel;
import ch.lorleto.cr7_01.utils.DeviceUtils;
import ch.lorleto.cr7_01.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection adapter for type {@link TocActivity}.
 */
public final class TocActivity$$InjectAdapter extends Binding<TocActivity>
    implements Provider<TocActivity>, MembersInjector<TocActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<FolioViewModel> _viewModel;
  private Binding<DpsActivity> supertype;

  /**
   * Constructs an injection adapter for use by dependency injection logic
   * defined elsewhere.
   */
  public TocActivity$$InjectAdapter() {
    // The plain key serves requests for TocActivity itself, the "members/" key serves members
    // injection, and false marks it as not a singleton.
    super("ch.lorleto.cr7_01.folioview.toc.TocActivity",
          "members/ch.lorleto.cr7_01.folioview.toc.TocActivity", false,
          TocActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
        "ch.lorleto.cr7_01.utils.DeviceUtils", TocActivity.class);
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding(
        "ch.lorleto.cr7_01.folioview.model.FolioViewModel", TocActivity.class);
    // Using the "members/" key gets the binding that injects DpsActivity's own fields rather than
    // one that provides a DpsActivity.
    supertype = (Binding<DpsActivity>) linker.requestBinding(
        "members/ch.lorleto.cr7_01.utils.DpsActivity", TocActivity.class,
        false, true);
  }

  @Override
  public void getDependencies(
      Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(_deviceUtils);
    injectBindings.add(_viewModel);
    injectBindings.add(supertype);
  }

  @Override
  public TocActivity get() {
    TocActivity result = new TocActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TocActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._viewModel = _viewModel.get();
    // Inherited fields are filled through the supertype binding; setting only the two fields above
    // would leave them unset.
    supertype.injectMembers(object);
  }
}
