package ch.lorleto.cr7_01.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a singleton that is eligible for eager
 * creation.
 */
public final class JsonUtils$$InjectAdapter extends Binding<JsonUtils>
    implements Provider<JsonUtils> {
  public JsonUtils$$InjectAdapter() {
    // Both keys name JsonUtils; true marks the binding as a singleton.
    super("ch.lorleto.cr7_01.utils.JsonUtils", "members/ch.lorleto.cr7_01.utils.JsonUtils", true, JsonUtils.class);
  }

  
  @Override
  public JsonUtils get() {
    // There are no dependencies, so construction alone completes the instance.
    JsonUtils result = new JsonUtils();
    return result;
  }
}
