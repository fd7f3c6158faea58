/*
 * Dagger binding that builds and field-injects FullscreenVideoActivity. attach looks up each
 * dependency by its key string, getDependencies reports those bindings to the graph, and get
 * builds the activity with its no-arg constructor and then hands it to injectMembers.
 * injectMembers fills the three activity fields from their bindings and then passes the object to
 * the DpsActivity members binding so inherited fields are injected too. attach must run before get
 * or injectMembers, because the binding fields stay null until then.
 */
package ch.lorleto.cr7_01.content.overlays;

import ch.lorleto.cr7_01.content.MediaPlaybackManager;
import ch.lorleto.cr7_01.folioview.model.FolioViewModel;
import ch.lorleto.cr7_01.utils.DeviceUtils;
import ch.lorleto.cr7_01.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity> implements Provider<FullscreenVideoActivity>, MembersInjector<FullscreenVideoActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<DpsActivity> supertype;

  public FullscreenVideoActivity$$InjectAdapter() {
    // The first key provides the instance, the "members/" key injects an existing one, and false
    // marks the binding as not a singleton.
    super("ch.lorleto.cr7_01.content.overlays.FullscreenVideoActivity", "members/ch.lorleto.cr7_01.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.DeviceUtils", FullscreenVideoActivity.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("ch.lorleto.cr7_01.folioview.model.FolioViewModel", FullscreenVideoActivity.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("ch.lorleto.cr7_01.content.MediaPlaybackManager", FullscreenVideoActivity.class);
    // Requests the superclass's members-injection binding rather than a provider, because it only
    // fills fields on an object that already exists.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/ch.lorleto.cr7_01.utils.DpsActivity", FullscreenVideoActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FullscreenVideoActivity get() {
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FullscreenVideoActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._mediaManager = _mediaManager.get();
    // Inherited DpsActivity fields are injected after this class's own three fields.
    supertype.injectMembers(object);
  }

}
