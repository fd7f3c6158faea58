package ch.lorleto.cr7_01.library;

import ch.lorleto.cr7_01.library.preview.FolioPreviewProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing the members of a target class.
 */
public final class PreviewCachingStrategyFactory$$InjectAdapter extends Binding<PreviewCachingStrategyFactory> implements Provider<PreviewCachingStrategyFactory>, MembersInjector<PreviewCachingStrategyFactory> {
  /**
   * Filled by attach; holds the binding for the provider that is injected into the factory's
   * field.
   */
  private Binding<FolioPreviewProvider> _folioPreviewProvider;

  public PreviewCachingStrategyFactory$$InjectAdapter() {
    // The keys are the factory's fully qualified name, and the second key is prefixed with
    // members/. The true flag matches the @Singleton annotation on the factory.
    super("ch.lorleto.cr7_01.library.PreviewCachingStrategyFactory", "members/ch.lorleto.cr7_01.library.PreviewCachingStrategyFactory", true, PreviewCachingStrategyFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The key must equal the provider's fully qualified class name, so moving or renaming that
    // class breaks this lookup.
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("ch.lorleto.cr7_01.library.preview.FolioPreviewProvider", PreviewCachingStrategyFactory.class);
  }

  /**
   * Visits all field and method dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectBindings, Set<Binding<?>> getBindings) {
    // Reporting the binding lets the linker resolve the provider before get or injectMembers run.
    getBindings.add(_folioPreviewProvider);
  }

  /**
   * Returns the fully injected instance. The {@link MembersInjector#injectMembers}
   * method is used when the dependency injector needs to inject the members of
   * an existing instance. This factory method doesn't provide for that use case.
   */
  @Override
  public PreviewCachingStrategyFactory get() {
    PreviewCachingStrategyFactory result = new PreviewCachingStrategyFactory();
    // The factory's field stays null until this call fills it.
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields of {@code object}. Unlike
   * {@link #get}, this factory method doesn't allocate the object it injects.
   */
  @Override
  public void injectMembers(PreviewCachingStrategyFactory object) {
    // Writes the package-private field directly, which only works while this adapter stays in the
    // factory's package.
    object._folioPreviewProvider = _folioPreviewProvider.get();
  }
}
