package ch.lorleto.cr7_01.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a singleton that is eligible for eager
 * creation.
 */
public final class FileUtils$$InjectAdapter extends Binding<FileUtils>
    implements Provider<FileUtils> {
  public FileUtils$$InjectAdapter() {
    // Both keys name FileUtils, and true marks the binding as a singleton.
    super("ch.lorleto.cr7_01.utils.FileUtils", "members/ch.lorleto.cr7_01.utils.FileUtils", true, FileUtils.class);
  }

  
  @Override
  public FileUtils get() {
    // There are no injected members, so the constructor alone completes the instance.
    FileUtils result = new FileUtils();
    return result;
  }
}
