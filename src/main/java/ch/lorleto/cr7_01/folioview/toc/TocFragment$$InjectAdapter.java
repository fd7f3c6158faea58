/*
 * Supplies and injects TocFragment from the dependency graph. attach looks up bindings for the
 * view model, navigation controller and folio view utilities, and getDependencies reports them as
 * injection dependencies. get constructs a fragment and fills its fields through injectMembers. No
 * supertype binding is requested, so injection sets only the three fields declared in TocFragment.
 */
package ch.lorleto.cr7_01.folioview.toc;

import ch.lorleto.cr7_01.folioview.controller.FolioViewUtils;
import ch.lorleto.cr7_01.folioview.controller.NavigationController;
import ch.lorleto.cr7_01.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection adapter for type {@link TocFragment}.
 */
public final class TocFragment$$InjectAdapter extends Binding<TocFragment>
    implements Provider<TocFragment>, MembersInjector<TocFragment> {
  private Binding<FolioViewModel> _viewModel;
  private Binding<NavigationController> _navController;
  private Binding<FolioViewUtils> _folioViewUtils;

  /**
   * Constructs an injection adapter for use by dependency injection logic
   * defined elsewhere.
   */
  public TocFragment$$InjectAdapter() {
    // The first key serves requests for a TocFragment, the "members/" key serves injection into an
    // existing one; false means not a singleton.
    super("ch.lorleto.cr7_01.folioview.toc.TocFragment",
          "members/ch.lorleto.cr7_01.folioview.toc.TocFragment", false,
          TocFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding(
        "ch.lorleto.cr7_01.folioview.model.FolioViewModel",
        TocFragment.class);
    _navController = (Binding<NavigationController>) linker.requestBinding(
        "ch.lorleto.cr7_01.folioview.controller.NavigationController",
        TocFragment.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding(
        "ch.lorleto.cr7_01.folioview.controller.FolioViewUtils",
        TocFragment.class);
  }

  @Override
  public void getDependencies(
      Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(_viewModel);
    injectBindings.add(_navController);
    injectBindings.add(_folioViewUtils);
  }

  /**
   * The fragment is built with its no-argument constructor and injected before it is returned.
   */
  @Override
  public TocFragment get() {
    TocFragment result = new TocFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Each field gets whatever its binding's get returns at this moment.
   */
  @Override
  public void injectMembers(TocFragment object) {
    object._viewModel = _viewModel.get();
    object._navController = _navController.get();
    object._folioViewUtils = _folioViewUtils.get();
  }
}
