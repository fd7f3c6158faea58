/*
 * Dagger binding that builds NavigationController and fills its injected fields. attach asks the
 * linker for bindings to FolioViewUtils and ViewControllerFactory; getDependencies reports them;
 * get constructs the controller and then calls injectMembers, which copies an instance from each
 * binding into the matching field. attach must run before get or injectMembers, because both
 * binding fields stay null until then.
 */
package ch.lorleto.cr7_01.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injector for {@code NavigationController}.
 * <p>
 * Note: This class was created automatically by Dagger. It should not
 * be modified by hand.
 */
public final class NavigationController$$InjectAdapter extends Binding<NavigationController> implements MembersInjector<NavigationController>, Provider<NavigationController> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<ViewControllerFactory> _controllerFactory;

  public NavigationController$$InjectAdapter() {
    super("ch.lorleto.cr7_01.folioview.controller.NavigationController", "members/ch.lorleto.cr7_01.folioview.controller.NavigationController", true, NavigationController.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("ch.lorleto.cr7_01.folioview.controller.FolioViewUtils", NavigationController.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("ch.lorleto.cr7_01.folioview.controller.ViewControllerFactory", NavigationController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are reported as members-injection dependencies, not get-bindings, because they are set
    // on fields after construction rather than passed to the constructor.
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_controllerFactory);
  }

  @Override
  public NavigationController get() {
    // The constructor takes no arguments, so the injected fields are still null while it runs and
    // are filled only by the following call.
    NavigationController result = new NavigationController();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NavigationController object) {
    object._folioViewUtils = _folioViewUtils.get();
    object._controllerFactory = _controllerFactory.get();
  }

}
