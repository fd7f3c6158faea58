/*
 * Describes ApplicationModule to the Dagger 1 runtime. It supplies the keys of the classes the
 * graph may inject, the classes whose static fields it fills, and one Binding per provider method.
 * getBindings registers each Binding under a string key. When that key is requested, Dagger calls
 * the Binding's get(), which forwards to the matching ApplicationModule method. The
 * ApplicationOpenHelper and AuthenticationProvider bindings have a dependency. Each obtains it
 * from the Linker in attach, reports it in getDependencies and reads it in get, so attach must run
 * before get is called.
 */
package ch.lorleto.cr7_01;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import ch.lorleto.cr7_01.auth.AuthenticationProvider;
import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.folioview.controller.FolioViewUtils;
import ch.lorleto.cr7_01.image.BitmapFactory;
import ch.lorleto.cr7_01.library.operation.BaseFolioDownload;
import ch.lorleto.cr7_01.library.operation.BaseSectionDownload;
import ch.lorleto.cr7_01.library.operation.DownloadManager;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.OtherFolioPart;
import ch.lorleto.cr7_01.model.Section;
import ch.lorleto.cr7_01.model.Subscription;
import ch.lorleto.cr7_01.persistence.ApplicationOpenHelper;
import ch.lorleto.cr7_01.signal.collection.SignalingArrayList;
import ch.lorleto.cr7_01.signal.collection.SignalingHashMap;

import com.adobe.reader.ARApp;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  /**
   * Each entry is a members-injection key: the "members/" prefix followed by the binary class
   * name. A nested class therefore appears with a dollar sign, as in
   * OverlayActionTasks$OpenLinkActionTask. The graph rejects get or inject calls for classes not
   * listed here. The list carries the same classes as the injects array on ApplicationModule, so
   * the two must change together.
   */
  private static final String[] INJECTS = { "members/ch.lorleto.cr7_01.utils.ActivityLifecycleService", "members/ch.lorleto.cr7_01.utils.AlertUtils", "members/ch.lorleto.cr7_01.analytics.AnalyticsAppStartCloseMonitor", "members/ch.lorleto.cr7_01.analytics.AnalyticsFolioController", "members/ch.lorleto.cr7_01.analytics.AnalyticsOverlayTrackingMonitor", "members/ch.lorleto.cr7_01.persistence.ApplicationOpenHelper", "members/ch.lorleto.cr7_01.model.Article", "members/ch.lorleto.cr7_01.folioview.cache.ArticleCacheUtilities", "members/ch.lorleto.cr7_01.folioview.controller.ArticleContentViewController", "members/ch.lorleto.cr7_01.folioview.view.ArticleInfoView", "members/ch.lorleto.cr7_01.model.operation.ArticleParse", "members/ch.lorleto.cr7_01.folioview.controller.ArticleViewController", "members/ch.lorleto.cr7_01.content.AssetView", "members/ch.lorleto.cr7_01.library.api.AuthenticationApiFactory", "members/ch.lorleto.cr7_01.auth.AuthenticationHandler", "members/ch.lorleto.cr7_01.auth.AuthenticationHandlerFactory", "members/ch.lorleto.cr7_01.auth.AuthProgressDialogFactory", "members/ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor", "members/ch.lorleto.cr7_01.image.BitmapFactory", "members/ch.lorleto.cr7_01.content.overlays.ButtonOverlayView", "members/ch.lorleto.cr7_01.configuration.SettingsService", "members/ch.lorleto.cr7_01.utils.ConnectivityBroadcastReceiver", "members/ch.lorleto.cr7_01.content.ContentFactory", "members/ch.lorleto.cr7_01.folioview.model.ContentViewModel", "members/ch.lorleto.cr7_01.library.CoverGridView", "members/ch.lorleto.cr7_01.library.CoverView", "members/ch.lorleto.cr7_01.content.CrossfadeView", "members/ch.lorleto.cr7_01.content.overlays.CustomVideoControls", "members/ch.lorleto.cr7_01.content.overlays.CustomVideoView", "members/ch.lorleto.cr7_01.utils.DeviceUtils", "members/ch.lorleto.cr7_01.entitlement.DirectEntitlementParser", "members/ch.lorleto.cr7_01.entitlement.DirectEntitlementService", "members/ch.lorleto.cr7_01.distribution.DistributionService", "members/ch.lorleto.cr7_01.library.EntitlementBannerView", "members/ch.lorleto.cr7_01.entitlement.EntitlementService", "members/ch.lorleto.cr7_01.entitlement.EntitlementXmlParser", "members/ch.lorleto.cr7_01.utils.ExternalIntentHandler", "members/ch.lorleto.cr7_01.utils.FileUtils", "members/ch.lorleto.cr7_01.model.Folio", "members/ch.lorleto.cr7_01.folioview.FolioActivity", "members/ch.lorleto.cr7_01.library.operation.FolioArchive", "members/ch.lorleto.cr7_01.model.FolioFactory", "members/ch.lorleto.cr7_01.library.operation.FolioDownload", "members/ch.lorleto.cr7_01.library.FolioOpenController", "members/ch.lorleto.cr7_01.model.operation.FolioParse", "members/ch.lorleto.cr7_01.library.preview.FolioPreviewProvider", "members/ch.lorleto.cr7_01.library.preview.FolioPreviewProviderDependencyFactory", "members/ch.lorleto.cr7_01.library.operation.FolioPurchase", "members/ch.lorleto.cr7_01.library.operation.FolioUpdate", "members/ch.lorleto.cr7_01.folioview.controller.FolioViewController", "members/ch.lorleto.cr7_01.folioview.model.FolioViewModel", "members/ch.lorleto.cr7_01.folioview.controller.FolioViewUtils", "members/ch.lorleto.cr7_01.foliomodel.parser.FolioXmlReader", "members/ch.lorleto.cr7_01.content.overlays.FullscreenVideoActivity", "members/ch.lorleto.cr7_01.net.HttpUrlConnectionFactory", "members/ch.lorleto.cr7_01.utils.HttpUtils", "members/ch.lorleto.cr7_01.content.overlays.ImageOverlayView", "members/ch.lorleto.cr7_01.content.overlays.ImageSequenceOverlayView", "members/ch.lorleto.cr7_01.content.overlays.web.JavascriptEventToViewerGesture", "members/ch.lorleto.cr7_01.utils.JavascriptApiUtils", "members/ch.lorleto.cr7_01.utils.JsonUtils", "members/ch.lorleto.cr7_01.LibraryActivity", "members/ch.lorleto.cr7_01.library.model.LibraryModel", "members/ch.lorleto.cr7_01.library.api.LibraryModelApiFactory", "members/ch.lorleto.cr7_01.library.operation.LibraryOperationFactory", "members/ch.lorleto.cr7_01.library.operation.LibraryUpdate", "members/ch.lorleto.cr7_01.library.model.LibraryViewModel", "members/ch.lorleto.cr7_01.content.MediaPlaybackManager", "members/ch.lorleto.cr7_01.persistence.ModelObjectCache", "members/ch.lorleto.cr7_01.content.overlays.MultiStateOverlayView", "members/ch.lorleto.cr7_01.folioview.controller.NavigationController", "members/ch.lorleto.cr7_01.utils.NetworkUtils", "members/ch.lorleto.cr7_01.utils.NotificationHelper", "members/ch.lorleto.cr7_01.analytics.OmnitureTracker", "members/ch.lorleto.cr7_01.utils.factories.OperationFactory", "members/ch.lorleto.cr7_01.utils.operation.OperationManager", "members/ch.lorleto.cr7_01.model.OtherFolioPart", "members/ch.lorleto.cr7_01.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", "members/ch.lorleto.cr7_01.content.overlays.binding.OverlayBindingActionService", "members/ch.lorleto.cr7_01.analytics.overlays.OverlayStartTracker", "members/ch.lorleto.cr7_01.analytics.overlays.OverlayTracker", "members/ch.lorleto.cr7_01.library.operation.PartDownload", "members/ch.lorleto.cr7_01.pdf.PdfManager", "members/ch.lorleto.cr7_01.persistence.PersistenceManager", "members/ch.lorleto.cr7_01.library.operation.PersistenceUtils", "members/ch.lorleto.cr7_01.persistentcache.PersistentCacheManager", "members/ch.lorleto.cr7_01.persistentcache.PersistentCacheTaskFactory", "members/ch.lorleto.cr7_01.persistentcache.PersistentCacheUtils", "members/ch.lorleto.cr7_01.library.PreviewCachingStrategyFactory", "members/ch.lorleto.cr7_01.purchasing.PurchasingServiceFactory", "members/ch.lorleto.cr7_01.content.RendererFactory", "members/ch.lorleto.cr7_01.content.overlays.ScrollableFrameOverlayView", "members/ch.lorleto.cr7_01.utils.factories.ScrollerFactory", "members/ch.lorleto.cr7_01.folioview.view.ScrollView2D", "members/ch.lorleto.cr7_01.placeholder.SdcardBrowserActivity", "members/ch.lorleto.cr7_01.model.Section", "members/ch.lorleto.cr7_01.library.operation.SectionDownload", "members/ch.lorleto.cr7_01.library.operation.SectionUpdate", "members/ch.lorleto.cr7_01.utils.SharedPreferencesFactory", "members/ch.lorleto.cr7_01.signal.SignalFactory", "members/ch.lorleto.cr7_01.library.operation.SignIn", "members/ch.lorleto.cr7_01.library.operation.SignOut", "members/ch.lorleto.cr7_01.library.operation.StackDownloadManager", "members/ch.lorleto.cr7_01.utils.factories.StreamFactory", "members/ch.lorleto.cr7_01.model.Subscription", "members/ch.lorleto.cr7_01.library.operation.Subscribe", "members/ch.lorleto.cr7_01.utils.concurrent.ThreadUtils", "members/ch.lorleto.cr7_01.folioview.toc.TocActivity", "members/ch.lorleto.cr7_01.folioview.toc.TocFragment", "members/ch.lorleto.cr7_01.folioview.toc.TocListItemView", "members/ch.lorleto.cr7_01.analytics.TrackerService", "members/ch.lorleto.cr7_01.persistence.UpgradeHelper", "members/ch.lorleto.cr7_01.analytics.overlays.VideoOverlayTracker", "members/ch.lorleto.cr7_01.content.overlays.VideoOverlayView", "members/ch.lorleto.cr7_01.folioview.model.VideoOverlayViewModel", "members/ch.lorleto.cr7_01.folioview.controller.ViewControllerFactory", "members/ch.lorleto.cr7_01.utils.factories.ViewFactory", "members/ch.lorleto.cr7_01.content.overlays.web.WebOverlayJavascriptInterface", "members/ch.lorleto.cr7_01.content.overlays.web.WebOverlayLifecycleDelegate", "members/ch.lorleto.cr7_01.content.overlays.web.WebOverlayView", "members/ch.lorleto.cr7_01.content.overlays.web.WebOverlayViewClient", "members/ch.lorleto.cr7_01.content.overlays.web.WebOverlayViewGestureListener" };
  private static final Class<?>[] STATIC_INJECTIONS = { BitmapFactory.class, FolioViewUtils.class, BaseFolioDownload.class, BaseSectionDownload.class, Article.class, Folio.class, OtherFolioPart.class, Section.class, SignalingHashMap.class, SignalingArrayList.class, Subscription.class, ARApp.class };
  /**
   * Empty, so this module pulls in no other modules and every binding it needs must come from
   * itself or the rest of the graph.
   */
  private static final Class<?>[] INCLUDES = ((Class<?>[]) (new Class[0]));

  public ApplicationModule$$ModuleAdapter() {
    // The arguments are, in order: the injectable keys; the static injection classes; overrides
    // false, so these bindings do not replace same-keyed bindings from other modules; the
    // includes; complete true, so every dependency must resolve when the graph is validated; and
    // library true, so bindings nobody uses are not reported as errors.
    super(INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  /**
   * Used when Dagger needs a module instance it was not handed. The no-argument constructor leaves
   * _app unset, and every provider except provideConnectivityManager reads _app, so a working
   * graph needs a module built with a MainApplication.
   */
  @Override protected ApplicationModule newModule() {
    return new ApplicationModule();
  }

  /**
   * Keys are plain fully qualified type names with no qualifier. A request for a type is matched
   * against this exact string, so renaming or moving a bound type means changing its key here as
   * well. Application, MainApplication and Context are three keys that all resolve to the module's
   * single _app object.
   */
  @Override public void getBindings(Map<String, Binding<?>> map) {
    map.put("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    map.put("ch.lorleto.cr7_01.MainApplication", new ProvideManApplicationProvidesAdapter(module));
    map.put("android.content.Context", new ProvideContextProvidesAdapter(module));
    map.put("dagger.ObjectGraph", new ProvideGraphProvidesAdapter(module));
    map.put("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    map.put("ch.lorleto.cr7_01.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter(module));
    map.put("ch.lorleto.cr7_01.library.operation.DownloadManager", new ProvideDownloadManagerProvidesAdapter(module));
    map.put("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    map.put("ch.lorleto.cr7_01.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
  }

  /**
   * The singleton flag is false, so provideApplication runs on every request. That costs nothing,
   * because the method just returns the stored _app.
   */
  public static final class ProvideApplicationProvidesAdapter extends Binding<Application> implements Provider<Application> {
    private final ApplicationModule module;

    public ProvideApplicationProvidesAdapter(ApplicationModule module) {
      // The arguments are the provide key, a null members key (this binding injects no fields),
      // the singleton flag, and the text shown in error messages to name who requires it.
      // setLibrary(true) exempts the binding from the unused-binding check.
      super("android.app.Application", null, false, "ch.lorleto.cr7_01.ApplicationModule.provideApplication()");
      this.module = module;
      setLibrary(true);
    }

    @Override public Application get() {
      return module.provideApplication();
    }
  }

  /**
   * Same pattern under the MainApplication key. get() returns the same object as the Application
   * binding, typed as the concrete application class.
   */
  public static final class ProvideManApplicationProvidesAdapter extends Binding<MainApplication> implements Provider<MainApplication> {
    private final ApplicationModule module;

    public ProvideManApplicationProvidesAdapter(ApplicationModule module) {
      super("ch.lorleto.cr7_01.MainApplication", null, false, "ch.lorleto.cr7_01.ApplicationModule.provideMainApplication()");
      this.module = module;
      setLibrary(true);
    }

    @Override public MainApplication get() {
      return module.provideMainApplication();
    }
  }

  /**
   * The Context binding. It is also what the ApplicationOpenHelper binding requests in attach, so
   * the helper receives _app as its Context.
   */
  public static final class ProvideContextProvidesAdapter extends Binding<Context> implements Provider<Context> {
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      super("android.content.Context", null, false, "ch.lorleto.cr7_01.ApplicationModule.provideContext()");
      this.module = module;
      setLibrary(true);
    }

    @Override public Context get() {
      return module.provideContext();
    }
  }

  /**
   * Hands out whatever ObjectGraph the application currently holds. Injected objects can use it to
   * look up further instances at runtime.
   */
  public static final class ProvideGraphProvidesAdapter extends Binding<ObjectGraph> implements Provider<ObjectGraph> {
    private final ApplicationModule module;

    public ProvideGraphProvidesAdapter(ApplicationModule module) {
      super("dagger.ObjectGraph", null, false, "ch.lorleto.cr7_01.ApplicationModule.provideGraph()");
      this.module = module;
      setLibrary(true);
    }

    @Override public ObjectGraph get() {
      return module.provideGraph();
    }
  }

  /**
   * Not a singleton, so each request asks the application for its Resources again.
   */
  public static final class ProvideResourcesProvidesAdapter extends Binding<Resources> implements Provider<Resources> {
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      super("android.content.res.Resources", null, false, "ch.lorleto.cr7_01.ApplicationModule.provideResources()");
      this.module = module;
      setLibrary(true);
    }

    @Override public Resources get() {
      return module.provideResources();
    }
  }

  /**
   * Singleton binding with one dependency, the Context. Dagger caches the first result, so
   * providesApplicationOpenHelper runs at most once per graph.
   */
  public static final class ProvidesApplicationOpenHelperProvidesAdapter extends Binding<ApplicationOpenHelper> implements Provider<ApplicationOpenHelper> {
    private final ApplicationModule module;
    /**
     * Null until attach runs. get() dereferences it, so linking must complete before the first
     * request.
     */
    private Binding<Context> appContext;

    public ProvidesApplicationOpenHelperProvidesAdapter(ApplicationModule module) {
      // The third argument is true, matching @Singleton on the provider method.
      super("ch.lorleto.cr7_01.persistence.ApplicationOpenHelper", null, true, "ch.lorleto.cr7_01.ApplicationModule.providesApplicationOpenHelper()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Resolves the Context binding through the linker. ApplicationModule.class is passed only as
      // the requester named in error messages. The cast is unchecked because requestBinding
      // returns an untyped Binding.
      appContext = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class);
    }

    /**
     * Reports the Context binding as a get-dependency so that graph validation and linking account
     * for it. The members set is left untouched because this binding injects no fields.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(appContext);
    }

    /**
     * Obtains the Context from its binding on each call and passes it to the module. In practice
     * this happens only once, because the singleton flag makes Dagger reuse the first helper.
     */
    @Override public ApplicationOpenHelper get() {
      return module.providesApplicationOpenHelper(appContext.get());
    }
  }

  /**
   * Singleton binding keyed by the DownloadManager type. The module fills it with a
   * StackDownloadManager, so every injection site shares one download manager per graph.
   */
  public static final class ProvideDownloadManagerProvidesAdapter extends Binding<DownloadManager> implements Provider<DownloadManager> {
    private final ApplicationModule module;

    public ProvideDownloadManagerProvidesAdapter(ApplicationModule module) {
      super("ch.lorleto.cr7_01.library.operation.DownloadManager", null, true, "ch.lorleto.cr7_01.ApplicationModule.provideDownloadManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override public DownloadManager get() {
      return module.provideDownloadManager();
    }
  }

  /**
   * Singleton binding, so the system ConnectivityManager is looked up once and then reused.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends Binding<ConnectivityManager> implements Provider<ConnectivityManager> {
    private final ApplicationModule module;

    public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
      super("android.net.ConnectivityManager", null, true, "ch.lorleto.cr7_01.ApplicationModule.provideConnectivityManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override public ConnectivityManager get() {
      return module.provideConnectivityManager();
    }
  }

  /**
   * Singleton binding whose value depends on a setting. Because the result is cached, the setting
   * is read only when the first AuthenticationProvider is requested.
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends Binding<AuthenticationProvider> implements Provider<AuthenticationProvider> {
    private final ApplicationModule module;
    /**
     * Null until attach. It is resolved from the rest of the graph, since no binding in this
     * module produces SettingsService.
     */
    private Binding<SettingsService> settingsService;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      super("ch.lorleto.cr7_01.auth.AuthenticationProvider", null, true, "ch.lorleto.cr7_01.ApplicationModule.provideAuthenticationProvider()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Requests the SettingsService binding by its type-name key, with ApplicationModule.class
      // named as the requester for error messages.
      settingsService = (Binding<SettingsService>) linker.requestBinding("ch.lorleto.cr7_01.configuration.SettingsService", ApplicationModule.class);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(settingsService);
    }

    /**
     * Fetches SettingsService from its binding and lets the module choose the provider
     * implementation based on it.
     */
    @Override public AuthenticationProvider get() {
      return module.provideAuthenticationProvider(settingsService.get());
    }
  }
}
