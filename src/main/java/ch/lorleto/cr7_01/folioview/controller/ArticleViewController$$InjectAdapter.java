/*
 * Fills five fields of an ArticleViewController with instances from the application's object
 * graph. The linker first calls attach, which resolves each dependency by its fully qualified type
 * name. It then calls getDependencies, which reports those bindings so they get linked too.
 * Finally injectMembers copies each binding's get() result into the matching field, so it needs
 * attach to have run first.
 */
package ch.lorleto.cr7_01.folioview.controller;

import ch.lorleto.cr7_01.folioview.cache.ArticleCacheUtilities;
import ch.lorleto.cr7_01.utils.factories.StreamFactory;
import ch.lorleto.cr7_01.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController> {
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<ViewFactory> _viewFactory;
  private Binding<StreamFactory> _streamFactory;
  private Binding<ArticleCacheUtilities> _articleCacheUtilities;
  private Binding<FolioViewUtils> _folioViewUtils;

  public ArticleViewController$$InjectAdapter() {
    // A null provide key together with a members key means this binding only injects fields of an
    // existing instance and never constructs one; NOT_SINGLETON keeps no shared instance.
    super(null, "members/ch.lorleto.cr7_01.folioview.controller.ArticleViewController", NOT_SINGLETON, ArticleViewController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // ArticleViewController.class is passed as the requirer of each requested key.
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("ch.lorleto.cr7_01.folioview.controller.ViewControllerFactory", ArticleViewController.class);
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("ch.lorleto.cr7_01.utils.factories.ViewFactory", ArticleViewController.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("ch.lorleto.cr7_01.utils.factories.StreamFactory", ArticleViewController.class);
    _articleCacheUtilities = (Binding<ArticleCacheUtilities>) linker.requestBinding("ch.lorleto.cr7_01.folioview.cache.ArticleCacheUtilities", ArticleViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("ch.lorleto.cr7_01.folioview.controller.FolioViewUtils", ArticleViewController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into injectMembersBindings rather than getBindings because they are used only
    // for field injection.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_articleCacheUtilities);
    injectMembersBindings.add(_folioViewUtils);
  }

  @Override
  public void injectMembers(ArticleViewController object) {
    // The target fields are package-private, so this class must stay in the controller package.
    object._controllerFactory = _controllerFactory.get();
    object._viewFactory = _viewFactory.get();
    object._streamFactory = _streamFactory.get();
    object._articleCacheUtilities = _articleCacheUtilities.get();
    object._folioViewUtils = _folioViewUtils.get();
  }
}
