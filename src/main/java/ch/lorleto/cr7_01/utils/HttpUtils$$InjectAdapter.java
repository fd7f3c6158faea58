/*
 * Dagger binding that creates HttpUtils with its no-argument constructor and then sets its
 * _httpFactory field. attach must run first, because get and injectMembers read the binding it
 * resolves.
 */
package ch.lorleto.cr7_01.utils;

import ch.lorleto.cr7_01.net.HttpUrlConnectionFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a singleton that is eligible for eager
 * creation which injects its members.
 */
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils>
    implements Provider<HttpUtils>, MembersInjector<HttpUtils> {
  private Binding<HttpUrlConnectionFactory> _httpFactory;

  public HttpUtils$$InjectAdapter() {
    super("ch.lorleto.cr7_01.utils.HttpUtils", "members/ch.lorleto.cr7_01.utils.HttpUtils", true, HttpUtils.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _httpFactory = (Binding<HttpUrlConnectionFactory>)linker.requestBinding("ch.lorleto.cr7_01.net.HttpUrlConnectionFactory", HttpUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a members-injection dependency, not a get dependency, because the factory is
    // assigned to a field after construction rather than passed to the constructor.
    injectMembersBindings.add(_httpFactory);
  }

  @Override
  public HttpUtils get() {
    HttpUtils result = new HttpUtils();
    // Injecting right after construction means the returned instance already has _httpFactory set.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HttpUtils object) {
    object._httpFactory = _httpFactory.get();
  }

}
