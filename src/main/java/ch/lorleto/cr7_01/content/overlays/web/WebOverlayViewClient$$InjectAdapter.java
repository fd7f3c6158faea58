package ch.lorleto.cr7_01.content.overlays.web;

import ch.lorleto.cr7_01.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding for {@link WebOverlayViewClient} that supports field
 * injection. This class should be used when there is no constructor
 * annotated with {@code @Inject} on the
 * injected class, but it requires fields to be injected.
 */
public final class WebOverlayViewClient$$InjectAdapter extends Binding<WebOverlayViewClient>
    implements Provider<WebOverlayViewClient>, MembersInjector<WebOverlayViewClient> {
  private Binding<NetworkUtils> _networkUtils;

  public WebOverlayViewClient$$InjectAdapter() {
    super("ch.lorleto.cr7_01.content.overlays.web.WebOverlayViewClient", "members/ch.lorleto.cr7_01.content.overlays.web.WebOverlayViewClient", false, WebOverlayViewClient.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.NetworkUtils", WebOverlayViewClient.class);
  }

  /**
   * Adds the bindings of the injected fields to the dependency set.
   */
  @Override public void getDependencies(Set<Binding<?>> injectionPoints, Set<Binding<?>> dependencies) {
    dependencies.add(_networkUtils);
  }

  @Override public WebOverlayViewClient get() {
    WebOverlayViewClient result = new WebOverlayViewClient();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override public void injectMembers(WebOverlayViewClient object) {
    object._networkUtils = _networkUtils.get();
  }
}
