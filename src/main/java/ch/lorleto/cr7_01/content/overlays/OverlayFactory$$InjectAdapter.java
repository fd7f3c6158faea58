/*
 * Supplies OverlayFactory instances to the Dagger 1 object graph without reflection. The linker
 * first calls attach, which looks up one binding per dependency by its fully qualified type name.
 * getDependencies then reports those ten bindings so the graph can link and validate them. Finally
 * get, or injectMembers on an existing object, reads a value from each binding and writes it into
 * the factory's package-private fields.
 */
package ch.lorleto.cr7_01.content.overlays;

import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.content.RendererFactory;
import ch.lorleto.cr7_01.content.overlays.binding.OverlayBindingActionService;
import ch.lorleto.cr7_01.folioview.controller.FolioViewUtils;
import ch.lorleto.cr7_01.folioview.model.FolioViewModel;
import ch.lorleto.cr7_01.image.BitmapFactory;
import ch.lorleto.cr7_01.pdf.PdfManager;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.ActivityLifecycleService;
import ch.lorleto.cr7_01.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of the {@link OverlayFactory}
 * 
 */
public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory> implements Provider<OverlayFactory>, MembersInjector<OverlayFactory> {
    /**
     * One binding for each injected field of OverlayFactory, set in attach and read in
     * injectMembers.
     */
    private Binding<FolioViewUtils>           _folioViewUtils;
    private Binding<BitmapFactory>            _bitmapFactory;
    private Binding<PdfManager>               _pdfManager;
    private Binding<FolioViewModel>           _folioViewModel;
    private Binding<ThreadUtils>              _threadUtils;
    private Binding<RendererFactory>          _rendererFactory;
    private Binding<SignalFactory>            _signalFactory;
    private Binding<ActivityLifecycleService> _activityLifecycleService;
    private Binding<OverlayBindingActionService> _bindingService;
    private Binding<TrackerService> _trackerService;

    public OverlayFactory$$InjectAdapter() {
        super("ch.lorleto.cr7_01.content.overlays.OverlayFactory",
                "members/ch.lorleto.cr7_01.content.overlays.OverlayFactory", true, OverlayFactory.class);
    }

    /**
     * This must run before get or injectMembers, because until then every dependency field is
     * null. Each key is a class name written as a string, so renaming or moving a dependency type
     * means changing the matching string here. The returned bindings may not be linked yet; the
     * linker completes them afterwards.
     */
    @Override
    public void attach(Linker linker) {
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("ch.lorleto.cr7_01.content.RendererFactory",
                OverlayFactory.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding(
                "ch.lorleto.cr7_01.folioview.controller.FolioViewUtils", OverlayFactory.class);
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding(
                "ch.lorleto.cr7_01.image.BitmapFactory", OverlayFactory.class);
        _pdfManager = (Binding<PdfManager>) linker.requestBinding(
                "ch.lorleto.cr7_01.pdf.PdfManager", OverlayFactory.class);
        _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding(
                "ch.lorleto.cr7_01.folioview.model.FolioViewModel", OverlayFactory.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
                "ch.lorleto.cr7_01.utils.concurrent.ThreadUtils", OverlayFactory.class);
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
                "ch.lorleto.cr7_01.signal.SignalFactory", OverlayFactory.class);
        _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding(
                "ch.lorleto.cr7_01.utils.ActivityLifecycleService", OverlayFactory.class);
        _bindingService= (Binding<OverlayBindingActionService>) linker.requestBinding(
                "ch.lorleto.cr7_01.content.overlays.binding.OverlayBindingActionService", OverlayFactory.class);
        _trackerService= (Binding<TrackerService>) linker.requestBinding(
                "ch.lorleto.cr7_01.analytics.TrackerService", OverlayFactory.class);
    }

    /**
     * All ten bindings are reported as linked dependencies and none as injectable. A binding left
     * out of this list would not be linked or checked with the rest of the graph.
     */
    @Override
    public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> linkedDependencies) {
        linkedDependencies.add(_rendererFactory);
        linkedDependencies.add(_folioViewUtils);
        linkedDependencies.add(_bitmapFactory);
        linkedDependencies.add(_pdfManager);
        linkedDependencies.add(_folioViewModel);
        linkedDependencies.add(_threadUtils);
        linkedDependencies.add(_signalFactory);
        linkedDependencies.add(_activityLifecycleService);
        linkedDependencies.add(_bindingService);
        linkedDependencies.add(_trackerService);
    }

    /**
     * The factory is built through its no-argument constructor and its fields are filled
     * afterwards, so that constructor must not use any injected member.
     */
    @Override
    public OverlayFactory get() {
        OverlayFactory result = new OverlayFactory();
        injectMembers(result);
        return result;
    }

    /**
     * The fields are assigned directly, which works only because this adapter is in
     * OverlayFactory's package and the fields are package-private. Each value comes from the
     * matching binding's get, so a dependency bound as a singleton yields its shared instance.
     */
    @Override
    public void injectMembers(OverlayFactory object) {
        object._rendererFactory = _rendererFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._pdfManager = _pdfManager.get();
        object._folioViewModel = _folioViewModel.get();
        object._threadUtils = _threadUtils.get();
        object._signalFactory = _signalFactory.get();
        object._activityLifecycleService = _activityLifecycleService.get();
        object._bindingService = _bindingService.get();
        object._trackerService = _trackerService.get();
    }

}
