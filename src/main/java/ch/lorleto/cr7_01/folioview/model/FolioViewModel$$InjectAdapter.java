/*
 * Builds FolioViewModel for Dagger through its constructor. attach resolves the
 * OverlayBindingActionService binding, and getDependencies lists it among the get bindings,
 * because it is needed at construction time rather than for field injection. get then passes the
 * resolved service straight to the constructor.
 */
package ch.lorleto.cr7_01.folioview.model;

import ch.lorleto.cr7_01.content.overlays.binding.OverlayBindingActionService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding adapter for model of {@link FolioViewModel}
 */
public final class FolioViewModel$$InjectAdapter extends Binding<FolioViewModel> implements Provider<FolioViewModel> {
  private Binding<OverlayBindingActionService> bindingService;

  public FolioViewModel$$InjectAdapter() {
    // The provide key is the class name, so other classes can request FolioViewModel; the true
    // singleton flag matches its @Singleton annotation.
    super("ch.lorleto.cr7_01.folioview.model.FolioViewModel", "members/ch.lorleto.cr7_01.folioview.model.FolioViewModel", true, FolioViewModel.class);
  }
  @Override public void attach(Linker linker) {
    bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("ch.lorleto.cr7_01.content.overlays.binding.OverlayBindingActionService", FolioViewModel.class);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(bindingService);
  }
  @Override public FolioViewModel get() {
    FolioViewModel result = new FolioViewModel(bindingService.get());
    return result;
  }
}
