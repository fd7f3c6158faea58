/*
 * Dagger binding for AnalyticsAppStartCloseMonitor that builds the monitor with its no-argument
 * constructor and then fills its injected SharedPreferencesFactory field. The linker calls attach
 * first to resolve the factory binding, and get or injectMembers use that resolved binding
 * afterwards.
 */
package ch.lorleto.cr7_01.analytics;

import ch.lorleto.cr7_01.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@link ch.lorleto.cr7_01.analytics.AnalyticsAppStartCloseMonitor}.
 */
public final class AnalyticsAppStartCloseMonitor$$InjectAdapter extends Binding<AnalyticsAppStartCloseMonitor>
        implements Provider<AnalyticsAppStartCloseMonitor>, MembersInjector<AnalyticsAppStartCloseMonitor> {
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

    public AnalyticsAppStartCloseMonitor$$InjectAdapter() {
        // The two keys name the provided type and its members; the true flag marks the binding as
        // a singleton, matching the @Singleton on the monitor class.
        super("ch.lorleto.cr7_01.analytics.AnalyticsAppStartCloseMonitor", "members/ch.lorleto.cr7_01.analytics.AnalyticsAppStartCloseMonitor", true, AnalyticsAppStartCloseMonitor.class);
    }

    @Override
    public void attach(Linker linker) {
        // Must run before get or injectMembers, because until then the field is null and
        // injectMembers would fail.
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("ch.lorleto.cr7_01.utils.SharedPreferencesFactory", AnalyticsAppStartCloseMonitor.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The factory is reported only as a members dependency, since the constructor takes no
        // arguments.
        injectMembersBindings.add(_sharedPreferencesFactory);
    }

    @Override
    public AnalyticsAppStartCloseMonitor get() {
        AnalyticsAppStartCloseMonitor result = new AnalyticsAppStartCloseMonitor();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AnalyticsAppStartCloseMonitor object) {
        // Writes straight into the package-visible field, which is why the monitor leaves it
        // non-private.
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    }
}
