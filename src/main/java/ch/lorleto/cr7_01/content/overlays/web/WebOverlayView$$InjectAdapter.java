package ch.lorleto.cr7_01.content.overlays.web;

import ch.lorleto.cr7_01.folioview.gesture.FolioViewGestureDetector;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.NetworkUtils;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link WebOverlayView}'s members. Note that this
 * implements {@link MembersInjector} directly. The alternative, returning a
 * nested injector from {@link Binding#injectMembers}, is better when overriding
 * is important. But this class won't ever be overridden, so we have more
 * efficient bindings by skipping the nested injector.
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView>
    implements MembersInjector<WebOverlayView> {
  private Binding<FolioViewGestureDetector> _centralGestureDetector;
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SignalFactory> _signalFactory;

  public WebOverlayView$$InjectAdapter() {
    super(null, "members/ch.lorleto.cr7_01.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("ch.lorleto.cr7_01.signal.SignalFactory", WebOverlayView.class);
    _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("ch.lorleto.cr7_01.folioview.gesture.FolioViewGestureDetector", WebOverlayView.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor", WebOverlayView.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.NetworkUtils", WebOverlayView.class);
  }

  /**
   * Adds the bindings of the injected fields to the dependency set.
   */
  @Override public void getDependencies(Set<Binding<?>> injectionPoints, Set<Binding<?>> dependencies) {
    dependencies.add(_signalFactory);
    dependencies.add(_centralGestureDetector);
    dependencies.add(_backgroundExecutor);
    dependencies.add(_networkUtils);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override public void injectMembers(WebOverlayView object) {
    object._signalFactory = _signalFactory.get();
    object._centralGestureDetector = _centralGestureDetector.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._networkUtils = _networkUtils.get();
  }
}
