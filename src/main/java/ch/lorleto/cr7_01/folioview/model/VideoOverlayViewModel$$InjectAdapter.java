/*
 * Fills the @Inject fields of a VideoOverlayViewModel. attach requests the TrackerService binding
 * and the members binding of ContentViewModel. injectMembers sets _trackerService first, then
 * delegates to the supertype binding to fill the inherited fields.
 */
package ch.lorleto.cr7_01.folioview.model;

import ch.lorleto.cr7_01.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding adapter for model of {@link VideoOverlayViewModel}
 */
public final class VideoOverlayViewModel$$InjectAdapter extends Binding<VideoOverlayViewModel> implements MembersInjector<VideoOverlayViewModel> {
  private Binding<TrackerService> _trackerService;
  private Binding<ContentViewModel> supertype;

  public VideoOverlayViewModel$$InjectAdapter() {
    super(null, "members/ch.lorleto.cr7_01.folioview.model.VideoOverlayViewModel", false, VideoOverlayViewModel.class);
  }
  @Override public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("ch.lorleto.cr7_01.analytics.TrackerService", VideoOverlayViewModel.class);
    // Requested under the members key, so the superclass fields are injected by ContentViewModel's
    // own adapter rather than repeated here.
    supertype = (Binding<ContentViewModel>) linker.requestBinding("members/ch.lorleto.cr7_01.folioview.model.ContentViewModel", VideoOverlayViewModel.class, false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(supertype);
  }
  @Override public void injectMembers(VideoOverlayViewModel object) {
    object._trackerService = _trackerService.get();
    // This delegation covers the inherited _signalFactory; without it, a members-only injection of
    // this class would leave that field unset.
    supertype.injectMembers(object);
  }
}
