/*
 * Injects the bitmap factory into existing TocListItemView instances. It acts only as a members
 * injector: it cannot create views. attach looks up the factory binding, and injectMembers sets
 * the field from it.
 */
package ch.lorleto.cr7_01.folioview.toc;

import ch.lorleto.cr7_01.image.BitmapFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger injection adapter for type {@link TocListItemView}.
 */
public final class TocListItemView$$InjectAdapter extends Binding<TocListItemView>
    implements MembersInjector<TocListItemView> {
  private Binding<BitmapFactory> _bitmapFactory;

  /**
   * Constructs an injection adapter for use by dependency injection logic
   * defined elsewhere.
   */
  public TocListItemView$$InjectAdapter() {
    // The null provide key means this binding serves only members injection, never requests for a
    // TocListItemView itself.
    super(null, "members/ch.lorleto.cr7_01.folioview.toc.TocListItemView", false,
          TocListItemView.class);
  }

  @Override
  public void attach(Linker linker) {
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding(
        "ch.lorleto.cr7_01.image.BitmapFactory",
        TocListItemView.class);
  }

  @Override
  public void getDependencies(
      Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(_bitmapFactory);
  }

  @Override
  public void injectMembers(TocListItemView object) {
    object._bitmapFactory = _bitmapFactory.get();
  }
}
