package ch.lorleto.cr7_01.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for OmnitureTracker. The second key is the members-injection key, and true marks
 * the binding as a singleton.
 */
public final class OmnitureTracker$$InjectAdapter extends Binding<OmnitureTracker> implements Provider<OmnitureTracker>, MembersInjector<OmnitureTracker> {
  private Binding<AnalyticsAppStartCloseMonitor> _appStateMonitor;
  private Binding<AnalyticsOverlayTrackingMonitor> _overlayMonitor;

  public OmnitureTracker$$InjectAdapter() {
    super("ch.lorleto.cr7_01.analytics.OmnitureTracker", "members/ch.lorleto.cr7_01.analytics.OmnitureTracker", true, OmnitureTracker.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Resolves both field dependencies by their fully qualified class keys.
    _appStateMonitor = (Binding<AnalyticsAppStartCloseMonitor>)linker.requestBinding("ch.lorleto.cr7_01.analytics.AnalyticsAppStartCloseMonitor", OmnitureTracker.class);
    _overlayMonitor = (Binding<AnalyticsOverlayTrackingMonitor>)linker.requestBinding("ch.lorleto.cr7_01.analytics.AnalyticsOverlayTrackingMonitor", OmnitureTracker.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are injected fields, not constructor arguments, so they belong to the
    // members set.
    injectMembersBindings.add(_appStateMonitor);
    injectMembersBindings.add(_overlayMonitor);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<OmnitureTracker>}.
   */
  @Override public OmnitureTracker get() {
    // The fields are still null while the constructor runs. They are set right after it returns.
    OmnitureTracker result = new OmnitureTracker();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<OmnitureTracker>}.
   */
  @Override public void injectMembers(OmnitureTracker object) {
    object._appStateMonitor = _appStateMonitor.get();
    object._overlayMonitor = _overlayMonitor.get();
  }
}
