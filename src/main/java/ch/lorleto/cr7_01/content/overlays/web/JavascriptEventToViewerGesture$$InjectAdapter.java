/*
 * Dagger members injector that fills the injected gesture detector field of
 * JavascriptEventToViewerGesture. attach asks the linker for the FolioViewGestureDetector binding,
 * getDependencies reports that binding as an injected dependency, and injectMembers copies the
 * resolved instance into the target. attach must run before injectMembers, because the binding
 * field is null until it does.
 */
package ch.lorleto.cr7_01.content.overlays.web;

import ch.lorleto.cr7_01.folioview.gesture.FolioViewGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture>
    implements MembersInjector<JavascriptEventToViewerGesture> {
  private Binding<FolioViewGestureDetector> _centralGestureDetector;

  public JavascriptEventToViewerGesture$$InjectAdapter() {
    // The null provide key and the "members/" key make this a members-only binding, and false
    // marks it as not a singleton.
    super(null, "members/ch.lorleto.cr7_01.content.overlays.web.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
  }

  @Override
  public void attach(Linker linker) {
    _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("ch.lorleto.cr7_01.folioview.gesture.FolioViewGestureDetector", JavascriptEventToViewerGesture.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectedBindings) {
    injectedBindings.add(_centralGestureDetector);
  }

  @Override
  public void injectMembers(JavascriptEventToViewerGesture object) {
    object._centralGestureDetector = _centralGestureDetector.get();
  }


}
