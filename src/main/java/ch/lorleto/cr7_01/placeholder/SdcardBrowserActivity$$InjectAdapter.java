/*
 * Dagger binding that builds SdcardBrowserActivity and fills its injected fields. attach() looks
 * up the bindings for TrackerService, FolioOpenController and the member injector of DpsActivity.
 * get() constructs the activity, then injectMembers() assigns the two fields and passes the object
 * to the DpsActivity injector for that class's own fields. attach() has to run before the other
 * methods, which use the bindings it stores.
 */
package ch.lorleto.cr7_01.placeholder;

import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.library.FolioOpenController;
import ch.lorleto.cr7_01.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SdcardBrowserActivity$$InjectAdapter extends Binding<SdcardBrowserActivity> implements Provider<SdcardBrowserActivity>, MembersInjector<SdcardBrowserActivity> {
  private Binding<TrackerService> _trackerService;
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<DpsActivity> supertype;

  public SdcardBrowserActivity$$InjectAdapter() {
    // Passes the key for providing the type and the key for injecting its members; the false flag
    // marks the binding as not a singleton.
    super("ch.lorleto.cr7_01.placeholder.SdcardBrowserActivity", "members/ch.lorleto.cr7_01.placeholder.SdcardBrowserActivity", false, SdcardBrowserActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("ch.lorleto.cr7_01.analytics.TrackerService", SdcardBrowserActivity.class);
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("ch.lorleto.cr7_01.library.FolioOpenController", SdcardBrowserActivity.class);
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/ch.lorleto.cr7_01.utils.DpsActivity", SdcardBrowserActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SdcardBrowserActivity get() {
    SdcardBrowserActivity result = new SdcardBrowserActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SdcardBrowserActivity object) {
    object._trackerService = _trackerService.get();
    object._folioOpenController = _folioOpenController.get();
    supertype.injectMembers(object);
  }

}
