/*
 * Builds and injects SectionUpdate objects. attach resolves the FolioFactory binding and the
 * BaseSectionDownload members binding. get constructs an instance with the no-argument
 * constructor, and injectMembers fills _folioFactory before handing the object to the superclass
 * injector. attach must run before get or injectMembers, because both binding fields stay null
 * until then.
 */
package ch.lorleto.cr7_01.library.operation;

import ch.lorleto.cr7_01.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SectionUpdate$$InjectAdapter extends Binding<SectionUpdate> implements Provider<SectionUpdate>, MembersInjector<SectionUpdate> {
  private Binding<FolioFactory> _folioFactory;
  private Binding<BaseSectionDownload> _baseSectionDownload;

  public SectionUpdate$$InjectAdapter() {
    super("ch.lorleto.cr7_01.library.operation.SectionUpdate", "members/ch.lorleto.cr7_01.library.operation.SectionUpdate", false, SectionUpdate.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("ch.lorleto.cr7_01.model.FolioFactory", SectionUpdate.class);
    // The members/ key asks only for field injection of the superclass, so inherited @Inject
    // fields are filled without constructing a separate BaseSectionDownload.
    _baseSectionDownload = (Binding<BaseSectionDownload>) linker.requestBinding("members/ch.lorleto.cr7_01.library.operation.BaseSectionDownload", SectionUpdate.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_baseSectionDownload);
  }

  @Override
  public SectionUpdate get() {
    SectionUpdate result = new SectionUpdate();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SectionUpdate object) {
    object._folioFactory = _folioFactory.get();
    _baseSectionDownload.injectMembers(object);
  }

}
