/*
 * Supplies Dagger members injection for ContentViewModel. attach asks the linker for the
 * SignalFactory binding, getDependencies reports it as a members-injection dependency, and
 * injectMembers writes the resolved instance into the package-private field. attach must run
 * before injectMembers, because the binding field is null until then.
 */
package ch.lorleto.cr7_01.folioview.model;

import ch.lorleto.cr7_01.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding adapter for model of {@link ContentViewModel}
 */
public final class ContentViewModel$$InjectAdapter extends Binding<ContentViewModel> implements MembersInjector<ContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public ContentViewModel$$InjectAdapter() {
    // The null provide key and false singleton flag register this adapter for members injection
    // only, with no construction; ContentViewModel is abstract anyway.
    super(null, "members/ch.lorleto.cr7_01.folioview.model.ContentViewModel", false, ContentViewModel.class);
  }
  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("ch.lorleto.cr7_01.signal.SignalFactory", ContentViewModel.class);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }
  @Override public void injectMembers(ContentViewModel object) {
    object._signalFactory = _signalFactory.get();
  }
}
