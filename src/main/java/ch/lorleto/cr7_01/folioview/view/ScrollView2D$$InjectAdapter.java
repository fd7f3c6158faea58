/*
 * Dagger binding that fills the three injected fields of ScrollView2D. It has no provide key and
 * is not a singleton, so it only injects members of an existing view. The Linker must call attach
 * first, because injectMembers reads the bindings that attach resolves, and getDependencies
 * reports them to the graph.
 */
package ch.lorleto.cr7_01.folioview.view;

import ch.lorleto.cr7_01.folioview.gesture.FolioViewGestureDetector;
import ch.lorleto.cr7_01.utils.concurrent.ThreadUtils;
import ch.lorleto.cr7_01.utils.factories.ScrollerFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject the fields of {@link ScrollView2D}.
 */
public final class ScrollView2D$$InjectAdapter extends Binding<ScrollView2D>
    implements MembersInjector<ScrollView2D> {
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ScrollerFactory> _scrollerFactory;

  public ScrollView2D$$InjectAdapter() {
    super(null, "members/ch.lorleto.cr7_01.folioview.view.ScrollView2D", false, ScrollView2D.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each binding is looked up by the fully qualified type name as its key. ScrollView2D is
    // passed as the requester for error reporting.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.concurrent.ThreadUtils", ScrollView2D.class);
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("ch.lorleto.cr7_01.folioview.gesture.FolioViewGestureDetector", ScrollView2D.class);
    _scrollerFactory = (Binding<ScrollerFactory>) linker.requestBinding("ch.lorleto.cr7_01.utils.factories.ScrollerFactory", ScrollView2D.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are members-injection dependencies. None is needed to construct the view.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_scrollerFactory);
  }

  @Override
  public void injectMembers(ScrollView2D object) {
    // Each get() asks the linked binding for an instance. If attach has not run yet, these
    // bindings are still null.
    object._threadUtils = _threadUtils.get();
    object._gestureDetector = _gestureDetector.get();
    object._scrollerFactory = _scrollerFactory.get();
  }
}
