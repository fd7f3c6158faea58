/*
 * Dagger binding that builds JavascriptApiUtils through its no-argument constructor; it requests
 * no other bindings and injects no fields.
 */
package ch.lorleto.cr7_01.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a singleton that is eligible for eager
 * creation.
 */
public final class JavascriptApiUtils$$InjectAdapter extends Binding<JavascriptApiUtils>
    implements Provider<JavascriptApiUtils> {
  public JavascriptApiUtils$$InjectAdapter() {
    super("ch.lorleto.cr7_01.utils.JavascriptApiUtils", "members/ch.lorleto.cr7_01.utils.JavascriptApiUtils", true, JavascriptApiUtils.class);
  }

  
  @Override
  public JavascriptApiUtils get() {
    JavascriptApiUtils result = new JavascriptApiUtils();
    return result;
  }
}
