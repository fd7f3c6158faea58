package ch.lorleto.cr7_01.library.api;

import ch.lorleto.cr7_01.auth.AuthenticationProvider;
import ch.lorleto.cr7_01.utils.JavascriptApiUtils;
import ch.lorleto.cr7_01.utils.JsonUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing the members of a target class.
 */
public final class AuthenticationApiFactory$$InjectAdapter extends Binding<AuthenticationApiFactory> implements Provider<AuthenticationApiFactory>, MembersInjector<AuthenticationApiFactory> {
  /**
   * One binding per injected field of the factory, all filled by attach.
   */
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<JavascriptApiUtils> _javascriptUtils;
  private Binding<JsonUtils> _jsonUtils;

  public AuthenticationApiFactory$$InjectAdapter() {
    // Both keys derive from the factory's fully qualified name. The true flag matches the
    // @Singleton annotation on the factory.
    super("ch.lorleto.cr7_01.library.api.AuthenticationApiFactory", "members/ch.lorleto.cr7_01.library.api.AuthenticationApiFactory", true, AuthenticationApiFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The key strings must equal the fully qualified names of the field types, or linking fails
    // for that dependency.
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("ch.lorleto.cr7_01.auth.AuthenticationProvider", AuthenticationApiFactory.class);
    _javascriptUtils = (Binding<JavascriptApiUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.JavascriptApiUtils", AuthenticationApiFactory.class);
    _jsonUtils = (Binding<JsonUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.JsonUtils", AuthenticationApiFactory.class);
  }

  /**
   * Visits all field and method dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectBindings, Set<Binding<?>> getBindings) {
    // All three bindings are reported so the linker resolves them before the factory is built.
    getBindings.add(_authenticationProvider);
    getBindings.add(_javascriptUtils);
    getBindings.add(_jsonUtils);
  }

  /**
   * Returns the fully injected instance. The {@link MembersInjector#injectMembers}
   * method is used when the dependency injector needs to inject the members of
   * an existing instance. This factory method doesn't provide for that use case.
   */
  @Override
  public AuthenticationApiFactory get() {
    AuthenticationApiFactory result = new AuthenticationApiFactory();
    // The factory's fields stay null until this call fills them.
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields of {@code object}. Unlike
   * {@link #get}, this factory method doesn't allocate the object it injects.
   */
  @Override
  public void injectMembers(AuthenticationApiFactory object) {
    // Writes package-private fields directly, so the field names here and in the factory must stay
    // in step.
    object._authenticationProvider = _authenticationProvider.get();
    object._javascriptUtils = _javascriptUtils.get();
    object._jsonUtils = _jsonUtils.get();
  }
}
