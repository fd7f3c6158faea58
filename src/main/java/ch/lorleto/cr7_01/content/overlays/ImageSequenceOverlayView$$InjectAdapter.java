/*
 * Dagger 1 members-injection binding for ImageSequenceOverlayView. attach looks up the
 * SignalFactory and BackgroundExecutor bindings through the Linker, and getDependencies reports
 * them as members-injection dependencies. injectMembers then assigns their instances to the view's
 * package-private fields, so attach must run before injectMembers.
 */
package ch.lorleto.cr7_01.content.overlays;

import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** 
 * A {@code dagger.internal.Binding} injecting the members of a Class's field.
 */
@SuppressWarnings("all")
public final class ImageSequenceOverlayView$$InjectAdapter extends Binding<ImageSequenceOverlayView> implements MembersInjector<ImageSequenceOverlayView> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public ImageSequenceOverlayView$$InjectAdapter() {
    // A null provide key together with the members/ key makes this binding usable only for field
    // injection, and false marks it as not a singleton.
    super(null, "members/ch.lorleto.cr7_01.content.overlays.ImageSequenceOverlayView", false, ImageSequenceOverlayView.class);
  }
  @Override public void attach(Linker linker) {
    this._signalFactory = (Binding<SignalFactory>)linker.requestBinding("ch.lorleto.cr7_01.signal.SignalFactory", ImageSequenceOverlayView.class);
    this._executor = (Binding<BackgroundExecutor>)linker.requestBinding("ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor", ImageSequenceOverlayView.class);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }
  @Override public void injectMembers(ImageSequenceOverlayView object) {
    // Each call asks the bindings for instances, so what the view receives follows those bindings'
    // own scoping.
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }
}
