/*
 * Gives Dagger a members-injection binding for ScrollableFrameOverlayView, so an existing instance
 * gets its five dependency fields filled in. attach looks up one binding per dependency type by
 * key. getDependencies reports those bindings to the graph. injectMembers copies each binding's
 * current value into the matching package-private field of the view. attach has to run before the
 * other two methods, because the binding fields stay null until it does.
 */
package ch.lorleto.cr7_01.content.overlays;

import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.folioview.controller.FolioViewUtils;
import ch.lorleto.cr7_01.utils.ActivityLifecycleService;
import ch.lorleto.cr7_01.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that automatically binds the fields of its instances.
 */
public final class ScrollableFrameOverlayView$$InjectAdapter
        extends Binding<ScrollableFrameOverlayView> implements MembersInjector<ScrollableFrameOverlayView> {
    private Binding<ViewFactory> _viewFactory;
    private Binding<OverlayFactory> _overlayFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<TrackerService> _trackerService;
    private Binding<ActivityLifecycleService> _activityLifecycleService;

    /**
     * Creates a new binding to the <em>@Inject</em>-annotated fields of
     * ScrollableFrameOverlayView instances.
     */
    public ScrollableFrameOverlayView$$InjectAdapter() {
        // The null provide key and the "members/" key make this binding fill in fields of an
        // instance that already exists rather than construct one. The false argument marks the
        // binding as not a singleton.
        super(null, "members/ch.lorleto.cr7_01.content.overlays.ScrollableFrameOverlayView", false, ScrollableFrameOverlayView.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // Each key is the fully qualified name of the dependency type, and the view class is
        // passed as the type making the request.
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("ch.lorleto.cr7_01.utils.factories.ViewFactory", ScrollableFrameOverlayView.class);
        _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("ch.lorleto.cr7_01.content.overlays.OverlayFactory", ScrollableFrameOverlayView.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("ch.lorleto.cr7_01.folioview.controller.FolioViewUtils", ScrollableFrameOverlayView.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding("ch.lorleto.cr7_01.analytics.TrackerService", ScrollableFrameOverlayView.class);
        _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("ch.lorleto.cr7_01.utils.ActivityLifecycleService", ScrollableFrameOverlayView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five go into the members-injection set and none into getBindings, because this
        // binding only sets fields and never provides a value.
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_overlayFactory);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_trackerService);
        injectMembersBindings.add(_activityLifecycleService);
    }

    @Override
    public void injectMembers(ScrollableFrameOverlayView object) {
        // Each get() supplies the value the graph holds for that key. The view calls inject(this)
        // at the start of its constructor so these fields are set before it uses them.
        object._viewFactory = _viewFactory.get();
        object._overlayFactory = _overlayFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._trackerService = _trackerService.get();
        object._activityLifecycleService = _activityLifecycleService.get();
    }

}
