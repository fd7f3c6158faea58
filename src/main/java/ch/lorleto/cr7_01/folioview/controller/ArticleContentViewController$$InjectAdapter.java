/*
 * Connects ArticleContentViewController to the Dagger object graph for field injection only. The
 * binding has no provide key, so it never constructs the controller; the controller injects itself
 * through the application graph. The linker first calls attach, which resolves one binding per
 * dependency. getDependencies then reports those bindings as members-injection dependencies, and
 * injectMembers copies each resolved instance into the matching field. attach must run before the
 * other two methods, because they read the binding fields it sets.
 */
package ch.lorleto.cr7_01.folioview.controller;

import ch.lorleto.cr7_01.analytics.AnalyticsFolioController;
import ch.lorleto.cr7_01.content.ContentFactory;
import ch.lorleto.cr7_01.content.MediaPlaybackManager;
import ch.lorleto.cr7_01.content.overlays.OverlayFactory;
import ch.lorleto.cr7_01.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ArticleContentViewController$$InjectAdapter extends Binding<ArticleContentViewController> implements MembersInjector<ArticleContentViewController> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<ContentFactory> _contentFactory;
  private Binding<OverlayFactory> _overlayFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<AnalyticsFolioController> _analyticsFolioController;
  private Binding<MediaPlaybackManager> _mediaManager;

  public ArticleContentViewController$$InjectAdapter() {
    // Registered under the members key only and not as a singleton; the class literal is recorded
    // as the requester.
    super(null, "members/ch.lorleto.cr7_01.folioview.controller.ArticleContentViewController", false, ArticleContentViewController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified class name of the dependency, and the controller class is
    // named as the requester so that a missing binding can be traced to it.
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("ch.lorleto.cr7_01.utils.factories.ViewFactory", ArticleContentViewController.class);
    _contentFactory = (Binding<ContentFactory>)linker.requestBinding("ch.lorleto.cr7_01.content.ContentFactory", ArticleContentViewController.class);
    _overlayFactory = (Binding<OverlayFactory>)linker.requestBinding("ch.lorleto.cr7_01.content.overlays.OverlayFactory", ArticleContentViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("ch.lorleto.cr7_01.folioview.controller.FolioViewUtils", ArticleContentViewController.class);
    _analyticsFolioController = (Binding<AnalyticsFolioController>)linker.requestBinding("ch.lorleto.cr7_01.analytics.AnalyticsFolioController", ArticleContentViewController.class);
    _mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding("ch.lorleto.cr7_01.content.MediaPlaybackManager", ArticleContentViewController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_overlayFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_analyticsFolioController);
    injectMembersBindings.add(_mediaManager);
  }

  @Override
  public void injectMembers(ArticleContentViewController object) {
    // Writes the controller's fields directly, so those fields must stay non-private and in this
    // package.
    object._viewFactory = _viewFactory.get();
    object._contentFactory = _contentFactory.get();
    object._overlayFactory = _overlayFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._analyticsFolioController = _analyticsFolioController.get();
    object._mediaManager = _mediaManager.get();
  }
}
