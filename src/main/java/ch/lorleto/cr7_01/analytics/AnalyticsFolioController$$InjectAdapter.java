/*
 * Dagger binding for AnalyticsFolioController: get creates the controller with its no-argument
 * constructor and then injects its FolioViewUtils and TrackerService fields. attach must resolve
 * both bindings through the linker before get or injectMembers can use them.
 */
package ch.lorleto.cr7_01.analytics;

import ch.lorleto.cr7_01.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@link ch.lorleto.cr7_01.analytics.AnalyticsFolioController}.
 */
public final class AnalyticsFolioController$$InjectAdapter extends Binding<AnalyticsFolioController>
        implements Provider<AnalyticsFolioController>, MembersInjector<AnalyticsFolioController> {
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<TrackerService> _trackerService;

    public AnalyticsFolioController$$InjectAdapter() {
        // The true flag makes this a singleton binding, in line with the @Singleton on the
        // controller.
        super("ch.lorleto.cr7_01.analytics.AnalyticsFolioController", "members/ch.lorleto.cr7_01.analytics.AnalyticsFolioController", true, AnalyticsFolioController.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each request names the controller as the requester, so an unresolved dependency is
        // reported against it.
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("ch.lorleto.cr7_01.folioview.controller.FolioViewUtils", AnalyticsFolioController.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding("ch.lorleto.cr7_01.analytics.TrackerService", AnalyticsFolioController.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both are members dependencies only, since the controller's constructor takes no
        // arguments.
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_trackerService);
    }

    @Override
    public AnalyticsFolioController get() {
        AnalyticsFolioController result = new AnalyticsFolioController();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AnalyticsFolioController object) {
        // Writes the package-visible fields directly; either would still be null if attach had not
        // run.
        object._folioViewUtils = _folioViewUtils.get();
        object._trackerService = _trackerService.get();
    }
}
