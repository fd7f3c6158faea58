/*
 * Supplies TrackerService instances to the Dagger object graph: it builds one with the no-argument
 * constructor and then fills its five injected fields from bindings that the linker resolves.
 * attach must run before getDependencies, get or injectMembers, because those read the binding
 * fields, which stay null until attach sets them.
 */
package ch.lorleto.cr7_01.analytics;

import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.DeviceUtils;
import ch.lorleto.cr7_01.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TrackerService$$InjectAdapter extends Binding<TrackerService> implements Provider<TrackerService>, MembersInjector<TrackerService> {
  private Binding<SettingsService> _settingsService;
  private Binding<SignalFactory> _signalFactory;
  private Binding<OmnitureTracker> _defaultTracker;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<NetworkUtils> _networkUtils;

  public TrackerService$$InjectAdapter() {
    // The first key is used to provide the type and the second to inject its members; true marks
    // the binding as a singleton.
    super("ch.lorleto.cr7_01.analytics.TrackerService", "members/ch.lorleto.cr7_01.analytics.TrackerService", true, TrackerService.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request looks up a binding by its fully qualified key and records TrackerService as the
    // class that needs it.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("ch.lorleto.cr7_01.configuration.SettingsService", TrackerService.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("ch.lorleto.cr7_01.signal.SignalFactory", TrackerService.class);
    _defaultTracker = (Binding<OmnitureTracker>) linker.requestBinding("ch.lorleto.cr7_01.analytics.OmnitureTracker", TrackerService.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.DeviceUtils", TrackerService.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.NetworkUtils", TrackerService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five are reported only as member-injection dependencies, and none as get dependencies,
    // because the constructor takes no arguments.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_defaultTracker);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_networkUtils);
  }

  @Override
  public TrackerService get() {
    // Construction and field injection happen together, so callers never see an instance whose
    // fields are unset.
    TrackerService result = new TrackerService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TrackerService object) {
    object._settingsService = _settingsService.get();
    object._signalFactory = _signalFactory.get();
    object._defaultTracker = _defaultTracker.get();
    object._deviceUtils = _deviceUtils.get();
    object._networkUtils = _networkUtils.get();
  }
}
