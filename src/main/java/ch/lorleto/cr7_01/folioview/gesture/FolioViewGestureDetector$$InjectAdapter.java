/*
 * Supplies FolioViewGestureDetector instances to a Dagger object graph by constructor injection.
 * attach looks up the Context and FolioViewGestureListener bindings. getDependencies lists them as
 * get-bindings because they are constructor arguments. get resolves both and passes them to the
 * constructor. The adapter implements no members injector, so no fields of the detector are
 * injected.
 */
package ch.lorleto.cr7_01.folioview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * The InjectAdapter for FolioViewGestureDetector class.
 */
public final class FolioViewGestureDetector$$InjectAdapter extends Binding<FolioViewGestureDetector> implements Provider<FolioViewGestureDetector> {
  private Binding<Context> context;
  private Binding<FolioViewGestureListener> listener;

  public FolioViewGestureDetector$$InjectAdapter() {
    // The third argument is true, matching the @Singleton annotation on FolioViewGestureDetector.
    super("ch.lorleto.cr7_01.folioview.gesture.FolioViewGestureDetector", "members/ch.lorleto.cr7_01.folioview.gesture.FolioViewGestureDetector", true, FolioViewGestureDetector.class);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", FolioViewGestureDetector.class);
    listener = (Binding<FolioViewGestureListener>) linker.requestBinding("ch.lorleto.cr7_01.folioview.gesture.FolioViewGestureListener", FolioViewGestureDetector.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(listener);
  }

  /**
   * {@inheritDoc}
   */
  @Override public FolioViewGestureDetector get() {
    // Builds a new detector on every call. If the listener binding yields null, the constructor
    // throws IllegalArgumentException.
    return new FolioViewGestureDetector(context.get(), listener.get());
  }
  
}
