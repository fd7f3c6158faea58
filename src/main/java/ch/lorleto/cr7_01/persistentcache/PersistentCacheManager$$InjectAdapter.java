package ch.lorleto.cr7_01.persistentcache;

import android.content.Context;

import ch.lorleto.cr7_01.image.BitmapFactory;
import ch.lorleto.cr7_01.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PersistentCacheManager$$InjectAdapter extends Binding<PersistentCacheManager> implements Provider<PersistentCacheManager>, MembersInjector<PersistentCacheManager> {
  private Binding<Context> parameter_context;
  private Binding<FileUtils> field__fileUtils;
  private Binding<BitmapFactory> field__bitmapFactory;
  private Binding<PersistentCacheUtils> field__persistentCacheUtils;
  private Binding<PersistentCacheTaskFactory> field__persistentCacheTaskFactory;

  public PersistentCacheManager$$InjectAdapter() {
    super("ch.lorleto.cr7_01.persistentcache.PersistentCacheManager", "members/ch.lorleto.cr7_01.persistentcache.PersistentCacheManager", true, PersistentCacheManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names. They must be changed along with the types if any of
    // them is renamed or moved.
    parameter_context = (Binding<Context>) linker.requestBinding("android.content.Context", PersistentCacheManager.class);
    field__fileUtils = (Binding<FileUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.FileUtils", PersistentCacheManager.class);
    field__bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("ch.lorleto.cr7_01.image.BitmapFactory", PersistentCacheManager.class);
    field__persistentCacheUtils = (Binding<PersistentCacheUtils>) linker.requestBinding("ch.lorleto.cr7_01.persistentcache.PersistentCacheUtils", PersistentCacheManager.class);
    field__persistentCacheTaskFactory = (Binding<PersistentCacheTaskFactory>) linker.requestBinding("ch.lorleto.cr7_01.persistentcache.PersistentCacheTaskFactory", PersistentCacheManager.class);
  }

  /**
   * Used internally to get dependencies for the binding
   * according to their dependency graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only Context is a constructor dependency; the others are member injections.
    getBindings.add(parameter_context);
    injectMembersBindings.add(field__fileUtils);
    injectMembersBindings.add(field__bitmapFactory);
    injectMembersBindings.add(field__persistentCacheUtils);
    injectMembersBindings.add(field__persistentCacheTaskFactory);
  }

  /**
   * Injects the {@code @Inject} annotated fields of the given argument.
   *
   * @param object The object, which dependencies will be injected.
   * @throws NullPointerException if the object is {@code null}.
   */
  @Override
  public void injectMembers(PersistentCacheManager object) {
    // Direct field assignment requires these fields to stay non-private and in the same package.
    object._fileUtils = field__fileUtils.get();
    object._bitmapFactory = field__bitmapFactory.get();
    object._persistentCacheUtils = field__persistentCacheUtils.get();
    object._persistentCacheTaskFactory = field__persistentCacheTaskFactory.get();
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override
  public PersistentCacheManager get() {
    // Fields are set only after the constructor returns, so the constructor must not use
    // _fileUtils, _persistentCacheUtils or the other injected fields.
    PersistentCacheManager result = new PersistentCacheManager(parameter_context.get());
    injectMembers(result);
    return result;
  }
}
