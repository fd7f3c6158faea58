/*
 * Fills the injected fields of a FolioViewController from the object graph. The linker calls
 * attach first, which looks up one binding per dependency by its type key and records
 * FolioViewController as the requester. getDependencies then reports those seven bindings so the
 * linker can resolve them before use. injectMembers finally copies each binding's value into the
 * matching package-private field of the target. attach must run before the other two methods,
 * because until then every binding field is null.
 */
package ch.lorleto.cr7_01.folioview.controller;

import ch.lorleto.cr7_01.analytics.AnalyticsFolioController;
import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.utils.ActivityLifecycleService;
import ch.lorleto.cr7_01.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger member injector for the FolioViewController class.
 */
public final class FolioViewController$$InjectAdapter extends Binding<FolioViewController> 
    implements MembersInjector<FolioViewController> {
    
    /**
     * One binding per injected field of FolioViewController; all stay null until attach assigns
     * them.
     */
    private Binding<ViewFactory> _viewFactory;
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<NavigationController> _navController;
    private Binding<AnalyticsFolioController> _analyticsFolioController;
    private Binding<ActivityLifecycleService> _activityLifecycleService;
    
    
    public FolioViewController$$InjectAdapter() {
        // Passes no provide key and only a members key, so this binding fills the fields of an
        // existing FolioViewController rather than constructing one; the false flag marks it as
        // not a singleton.
        super(null, "members/ch.lorleto.cr7_01.folioview.controller.FolioViewController", false, FolioViewController.class);
    }
    
    
    
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each key is the fully qualified name of the dependency's type, which the linker uses to
        // find the binding that provides it; the class argument names the requester.
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("ch.lorleto.cr7_01.utils.factories.ViewFactory", FolioViewController.class);
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("ch.lorleto.cr7_01.folioview.controller.ViewControllerFactory", FolioViewController.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("ch.lorleto.cr7_01.folioview.controller.FolioViewUtils", FolioViewController.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("ch.lorleto.cr7_01.configuration.SettingsService", FolioViewController.class);
        _navController= (Binding<NavigationController>) linker.requestBinding("ch.lorleto.cr7_01.folioview.controller.NavigationController", FolioViewController.class);
        _analyticsFolioController = (Binding<AnalyticsFolioController>) linker.requestBinding("ch.lorleto.cr7_01.analytics.AnalyticsFolioController", FolioViewController.class);
        _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("ch.lorleto.cr7_01.utils.ActivityLifecycleService", FolioViewController.class);
    }
    
    
    
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All seven go into the members-injection set and none into the get set, because they are
        // only needed to fill fields, not to build the object.
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_navController);
        injectMembersBindings.add(_analyticsFolioController);
        injectMembersBindings.add(_activityLifecycleService);
    }
    
    
    
    @Override
    public void injectMembers(FolioViewController object) {
        // Calls get on every binding at injection time, so the scoping of those bindings decides
        // whether this controller receives shared or fresh instances.
        object._viewFactory = _viewFactory.get();
        object._controllerFactory = _controllerFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._settingsService = _settingsService.get();
        object._navController = _navController.get();
        object._analyticsFolioController = _analyticsFolioController.get();
        object._activityLifecycleService = _activityLifecycleService.get();
    }
    
}
