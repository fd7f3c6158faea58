package ch.lorleto.cr7_01.library.model;

import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.DeviceUtils;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * ATTENTION! This class is auto-generated DO NOT EDIT.
 */
public final class LibraryViewModel$$InjectAdapter extends Binding<LibraryViewModel> implements Provider<LibraryViewModel>, MembersInjector<LibraryViewModel> {
  private Binding<SignalFactory> signalFactory;
  private Binding<LibraryModel> libraryModel;
  private Binding<LibraryModel> injectedLibraryModel;
  private Binding<BackgroundExecutor> executor;
  private Binding<DeviceUtils> deviceUtils;
  private Binding<SettingsService> settingsService;

  public LibraryViewModel$$InjectAdapter() {
    super("ch.lorleto.cr7_01.library.model.LibraryViewModel", "members/ch.lorleto.cr7_01.library.model.LibraryViewModel", true, LibraryViewModel.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("ch.lorleto.cr7_01.signal.SignalFactory", LibraryViewModel.class);
    libraryModel = (Binding<LibraryModel>) linker.requestBinding("ch.lorleto.cr7_01.library.model.LibraryModel", LibraryViewModel.class);
    injectedLibraryModel = (Binding<LibraryModel>) linker.requestBinding("ch.lorleto.cr7_01.library.model.LibraryModel", LibraryViewModel.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor", LibraryViewModel.class);
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.DeviceUtils", LibraryViewModel.class);
    settingsService = (Binding<SettingsService>) linker.requestBinding("ch.lorleto.cr7_01.configuration.SettingsService", LibraryViewModel.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(libraryModel);
    injectMembersBindings.add(injectedLibraryModel);
    injectMembersBindings.add(executor);
    injectMembersBindings.add(deviceUtils);
    injectMembersBindings.add(settingsService);
  }

  @Override
  public LibraryViewModel get() {
    LibraryViewModel result = new LibraryViewModel(signalFactory.get(), libraryModel.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryViewModel object) {
    object._libraryModel = injectedLibraryModel.get();
    object._executor = executor.get();
    object._deviceUtils = deviceUtils.get();
    object._settingsService = settingsService.get();
  }

}
