/*
 * Dagger member-injection binding for WebOverlayViewGestureListener. attach looks up two bindings:
 * the tracker service and the member injector of the gesture-listener supertype. injectMembers
 * then uses both, so attach must run first, or the fields are still null.
 */
package ch.lorleto.cr7_01.content.overlays.web;

import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.folioview.gesture.OnGestureListener;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject the dependancies into an instance of WebOverlayViewGestureListener
 *
 * @see WebOverlayViewGestureListener
 *
 */
public final class WebOverlayViewGestureListener$$InjectAdapter extends Binding<WebOverlayViewGestureListener> implements MembersInjector<WebOverlayViewGestureListener> {
  private Binding<TrackerService> _trackerService;
  private Binding<OnGestureListener.SimpleOnGestureListener> supertype;

  public WebOverlayViewGestureListener$$InjectAdapter() {
    // The key has the members/ prefix and no provides key, so this binding only fills fields of an
    // existing instance and never constructs one.
    super(null, "members/ch.lorleto.cr7_01.content.overlays.web.WebOverlayViewGestureListener", false, WebOverlayViewGestureListener.class);
  }

  @Override public void attach(Linker linker) {
      _trackerService = (Binding<TrackerService>) linker.requestBinding("ch.lorleto.cr7_01.analytics.TrackerService", WebOverlayViewGestureListener.class);
    supertype = (Binding<OnGestureListener.SimpleOnGestureListener>) linker.requestBinding("members/ch.lorleto.cr7_01.folioview.gesture.OnGestureListener$SimpleOnGestureListener", WebOverlayViewGestureListener.class, false,    true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      injectMembersBindings.add(_trackerService);

    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(WebOverlayViewGestureListener object) {
      object._trackerService = _trackerService.get();
    // Inherited fields are injected after this class's own field, through the supertype binding.
    supertype.injectMembers(object);
  }
}
