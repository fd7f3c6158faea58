/*
 * Dagger members injector for WebOverlayJavascriptInterface, which supplies its navigation
 * controller, tracker service and external intent handler. attach resolves all three bindings
 * through the linker by fully qualified type name. getDependencies lists them as injected bindings
 * so the object graph can validate and link them. injectMembers then copies each resolved instance
 * into the matching package-private field, so it works only after attach has run.
 */
package ch.lorleto.cr7_01.content.overlays.web;

import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.folioview.controller.NavigationController;
import ch.lorleto.cr7_01.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class WebOverlayJavascriptInterface$$InjectAdapter extends Binding<WebOverlayJavascriptInterface>
    implements MembersInjector<WebOverlayJavascriptInterface> {
  private Binding<NavigationController> _navigationController;
  private Binding<TrackerService> _trackerService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public WebOverlayJavascriptInterface$$InjectAdapter() {
    super(null, "members/ch.lorleto.cr7_01.content.overlays.web.WebOverlayJavascriptInterface", false, WebOverlayJavascriptInterface.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request passes the target class as requiredBy, so linker errors can name the class that
    // needed the missing binding.
    _navigationController = (Binding<NavigationController>) linker.requestBinding("ch.lorleto.cr7_01.folioview.controller.NavigationController", WebOverlayJavascriptInterface.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("ch.lorleto.cr7_01.analytics.TrackerService", WebOverlayJavascriptInterface.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("ch.lorleto.cr7_01.utils.ExternalIntentHandler", WebOverlayJavascriptInterface.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectedBindings) {
    injectedBindings.add(_navigationController);
    injectedBindings.add(_trackerService);
    injectedBindings.add(_externalIntentHandler);
  }

  @Override
  public void injectMembers(WebOverlayJavascriptInterface object) {
    // get() is called on every injection, so scoping is decided by each binding, not here.
    object._navigationController = _navigationController.get();
    object._trackerService = _trackerService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }


}
