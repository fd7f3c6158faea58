/*
 * Dagger binding that builds NetworkUtils by constructor injection. attach resolves the
 * SignalFactory, ConnectivityManager and Application bindings, and get passes their values into
 * the constructor. No fields are injected afterwards.
 */
package ch.lorleto.cr7_01.utils;

import android.app.Application;
import android.net.ConnectivityManager;

import ch.lorleto.cr7_01.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a singleton that is eligible for eager
 * creation.
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils>
    implements Provider<NetworkUtils> {
  private Binding<SignalFactory> signalFactory;
  private Binding<ConnectivityManager> connectivityManager;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    super("ch.lorleto.cr7_01.utils.NetworkUtils", "members/ch.lorleto.cr7_01.utils.NetworkUtils", true, NetworkUtils.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each dependency is requested by its fully qualified type name, with NetworkUtils recorded as
    // the requester.
    signalFactory = (Binding<SignalFactory>)linker.requestBinding("ch.lorleto.cr7_01.signal.SignalFactory", NetworkUtils.class);
    connectivityManager = (Binding<ConnectivityManager>)linker.requestBinding("android.net.ConnectivityManager", NetworkUtils.class);
    app = (Binding<Application>)linker.requestBinding("android.app.Application", NetworkUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into getBindings because they are constructor arguments, so they must be ready
    // before get is called.
    getBindings.add(signalFactory);
    getBindings.add(connectivityManager);
    getBindings.add(app);
  }

  @Override
  public NetworkUtils get() {
    NetworkUtils result = new NetworkUtils(signalFactory.get(), connectivityManager.get(), app.get());
    return result;
  }

}
