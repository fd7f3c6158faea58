/*
 * Supplies RendererFactory instances to the Dagger object graph and fills their injected fields.
 * attach asks the Linker for one binding per dependency, getDependencies reports those bindings,
 * and get builds the factory with the executor before handing it to injectMembers for the other
 * five fields. attach must run before get or injectMembers, because every binding field stays null
 * until then.
 */
package ch.lorleto.cr7_01.content;

import ch.lorleto.cr7_01.folioview.controller.FolioViewUtils;
import ch.lorleto.cr7_01.image.BitmapFactory;
import ch.lorleto.cr7_01.pdf.PdfManager;
import ch.lorleto.cr7_01.utils.FileUtils;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;
import ch.lorleto.cr7_01.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@ inheritDoc}.
 * <br/>
 * This is a dagger generated class.
 *
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory> implements Provider<RendererFactory>, MembersInjector<RendererFactory> {
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<PdfManager> pdfManagerBinding;
  private Binding<FolioViewUtils> folioViewUtilsBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<ThreadUtils> threadUtilsBinding;
  private Binding<FileUtils> fileUtilsBinding;

  public RendererFactory$$InjectAdapter() {
    // The two strings are the provide key and the members-injection key, and true marks the
    // binding as a singleton, matching the @Singleton annotation on RendererFactory.
    super("ch.lorleto.cr7_01.content.RendererFactory", "members/ch.lorleto.cr7_01.content.RendererFactory", true, RendererFactory.class);
  }

  /**
   * {@ inheritDoc}.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, and RendererFactory.class names the class that
    // needs the binding.
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor", RendererFactory.class);
    pdfManagerBinding = (Binding<PdfManager>) linker.requestBinding("ch.lorleto.cr7_01.pdf.PdfManager", RendererFactory.class);
    folioViewUtilsBinding = (Binding<FolioViewUtils>) linker.requestBinding("ch.lorleto.cr7_01.folioview.controller.FolioViewUtils", RendererFactory.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("ch.lorleto.cr7_01.image.BitmapFactory", RendererFactory.class);
    threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.concurrent.ThreadUtils", RendererFactory.class);
    fileUtilsBinding = (Binding<FileUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.FileUtils", RendererFactory.class);
  }

  /**
   * {@ inheritDoc}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor goes into getBindings because it is a constructor argument used by get; the
    // remaining five are only needed by injectMembers.
    getBindings.add(executorBinding);
    injectMembersBindings.add(pdfManagerBinding);
    injectMembersBindings.add(folioViewUtilsBinding);
    injectMembersBindings.add(bitmapFactoryBinding);
    injectMembersBindings.add(threadUtilsBinding);
    injectMembersBindings.add(fileUtilsBinding);
  }

  /**
   * {@ inheritDoc}.
   */
  @Override
  public RendererFactory get() {
    // The injected fields are still null while the constructor runs, which works because
    // RendererFactory's constructor only uses the executor.
    RendererFactory result = new RendererFactory(executorBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * {@ inheritDoc}.
   */
  @Override
  public void injectMembers(RendererFactory object) {
    // These assignments rely on the fields being package-private in RendererFactory, which shares
    // this package.
    object._pdfManager = pdfManagerBinding.get();
    object._folioViewUtils = folioViewUtilsBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();
    object._threadUtils = threadUtilsBinding.get();
    object._fileUtils = fileUtilsBinding.get();
  }
}
