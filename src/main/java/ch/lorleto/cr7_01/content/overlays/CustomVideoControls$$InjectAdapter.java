package ch.lorleto.cr7_01.content.overlays;

import ch.lorleto.cr7_01.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding represents an abstract operation, such as "inject the value
 * for field X". This Binding implements dependency injection for the
 * CustomVideoControls class, as requested by {@code @Inject}-annotated fields.
 */
public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls>
    implements MembersInjector<CustomVideoControls> {
  private Binding<SignalFactory> _signalFactory;

  public CustomVideoControls$$InjectAdapter() {
    // No provide key and only a members key, since the class is injected into rather than
    // constructed. false marks the binding as not a singleton.
    super(null, "members/ch.lorleto.cr7_01.content.overlays.CustomVideoControls", false, ch.lorleto.cr7_01.content.overlays.CustomVideoControls.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // CustomVideoControls.class is passed as the class requiring the binding when it is resolved
    // at link time.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("ch.lorleto.cr7_01.signal.SignalFactory", CustomVideoControls.class);
  }

  /**
   * Returns the direct dependencies of the given binding, adding them to the given sets.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Needed only for member injection, so it goes into injectMembersBindings.
    injectMembersBindings.add(_signalFactory);
  }

  /**
   * Injects the {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(CustomVideoControls object) {
    // Must run before the field is used. Both CustomVideoControls constructors inject before
    // calling createSignal.
    object._signalFactory = _signalFactory.get();
  }
}
