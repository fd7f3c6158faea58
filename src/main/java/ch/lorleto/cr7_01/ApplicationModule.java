/*
 * Declares the application's Dagger 1 module. injects lists every class the graph may build or
 * fill, and staticInjections lists the classes whose static fields it sets. The provider methods
 * derive application-wide objects from the MainApplication the module holds. Application,
 * MainApplication and Context all resolve to that same instance, while the graph and Resources are
 * read from it. The database helper, download manager, connectivity manager and authentication
 * provider are singletons. The helper and the provider call back into the application's graph, so
 * that graph must already exist when they are first requested.
 */
package ch.lorleto.cr7_01;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import ch.lorleto.cr7_01.analytics.AnalyticsAppStartCloseMonitor;
import ch.lorleto.cr7_01.analytics.AnalyticsFolioController;
import ch.lorleto.cr7_01.analytics.AnalyticsOverlayTrackingMonitor;
import ch.lorleto.cr7_01.analytics.OmnitureTracker;
import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.analytics.overlays.OverlayStartTracker;
import ch.lorleto.cr7_01.analytics.overlays.OverlayTracker;
import ch.lorleto.cr7_01.analytics.overlays.VideoOverlayTracker;
import ch.lorleto.cr7_01.auth.AuthProgressDialogFactory;
import ch.lorleto.cr7_01.auth.AuthenticationHandler;
import ch.lorleto.cr7_01.auth.AuthenticationHandlerFactory;
import ch.lorleto.cr7_01.auth.AuthenticationProvider;
import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.content.AssetView;
import ch.lorleto.cr7_01.content.ContentFactory;
import ch.lorleto.cr7_01.content.CrossfadeView;
import ch.lorleto.cr7_01.content.MediaPlaybackManager;
import ch.lorleto.cr7_01.content.RendererFactory;
import ch.lorleto.cr7_01.content.overlays.ButtonOverlayView;
import ch.lorleto.cr7_01.content.overlays.CustomVideoControls;
import ch.lorleto.cr7_01.content.overlays.CustomVideoView;
import ch.lorleto.cr7_01.content.overlays.FullscreenVideoActivity;
import ch.lorleto.cr7_01.content.overlays.ImageOverlayView;
import ch.lorleto.cr7_01.content.overlays.ImageSequenceOverlayView;
import ch.lorleto.cr7_01.content.overlays.MultiStateOverlayView;
import ch.lorleto.cr7_01.content.overlays.ScrollableFrameOverlayView;
import ch.lorleto.cr7_01.content.overlays.VideoOverlayView;
import ch.lorleto.cr7_01.content.overlays.binding.OverlayActionTasks;
import ch.lorleto.cr7_01.content.overlays.binding.OverlayBindingActionService;
import ch.lorleto.cr7_01.content.overlays.web.JavascriptEventToViewerGesture;
import ch.lorleto.cr7_01.content.overlays.web.WebOverlayJavascriptInterface;
import ch.lorleto.cr7_01.content.overlays.web.WebOverlayLifecycleDelegate;
import ch.lorleto.cr7_01.content.overlays.web.WebOverlayView;
import ch.lorleto.cr7_01.content.overlays.web.WebOverlayViewClient;
import ch.lorleto.cr7_01.content.overlays.web.WebOverlayViewGestureListener;
import ch.lorleto.cr7_01.distribution.DistributionService;
import ch.lorleto.cr7_01.entitlement.DirectEntitlementParser;
import ch.lorleto.cr7_01.entitlement.DirectEntitlementService;
import ch.lorleto.cr7_01.entitlement.EntitlementService;
import ch.lorleto.cr7_01.entitlement.EntitlementXmlParser;
import ch.lorleto.cr7_01.foliomodel.parser.FolioXmlReader;
import ch.lorleto.cr7_01.folioview.FolioActivity;
import ch.lorleto.cr7_01.folioview.cache.ArticleCacheUtilities;
import ch.lorleto.cr7_01.folioview.controller.ArticleContentViewController;
import ch.lorleto.cr7_01.folioview.controller.ArticleViewController;
import ch.lorleto.cr7_01.folioview.controller.FolioViewController;
import ch.lorleto.cr7_01.folioview.controller.FolioViewUtils;
import ch.lorleto.cr7_01.folioview.controller.NavigationController;
import ch.lorleto.cr7_01.folioview.controller.ViewControllerFactory;
import ch.lorleto.cr7_01.folioview.model.ContentViewModel;
import ch.lorleto.cr7_01.folioview.model.FolioViewModel;
import ch.lorleto.cr7_01.folioview.model.VideoOverlayViewModel;
import ch.lorleto.cr7_01.folioview.toc.TocActivity;
import ch.lorleto.cr7_01.folioview.toc.TocFragment;
import ch.lorleto.cr7_01.folioview.toc.TocListItemView;
import ch.lorleto.cr7_01.folioview.view.ArticleInfoView;
import ch.lorleto.cr7_01.folioview.view.ScrollView2D;
import ch.lorleto.cr7_01.image.BitmapFactory;
import ch.lorleto.cr7_01.library.CoverGridView;
import ch.lorleto.cr7_01.library.CoverView;
import ch.lorleto.cr7_01.library.EntitlementBannerView;
import ch.lorleto.cr7_01.library.FolioOpenController;
import ch.lorleto.cr7_01.library.PreviewCachingStrategyFactory;
import ch.lorleto.cr7_01.library.api.AuthenticationApiFactory;
import ch.lorleto.cr7_01.library.api.LibraryModelApiFactory;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.library.model.LibraryViewModel;
import ch.lorleto.cr7_01.library.operation.BaseFolioDownload;
import ch.lorleto.cr7_01.library.operation.BaseSectionDownload;
import ch.lorleto.cr7_01.library.operation.DownloadManager;
import ch.lorleto.cr7_01.library.operation.FolioArchive;
import ch.lorleto.cr7_01.library.operation.FolioDownload;
import ch.lorleto.cr7_01.library.operation.FolioPurchase;
import ch.lorleto.cr7_01.library.operation.FolioUpdate;
import ch.lorleto.cr7_01.library.operation.LibraryOperationFactory;
import ch.lorleto.cr7_01.library.operation.LibraryUpdate;
import ch.lorleto.cr7_01.library.operation.PartDownload;
import ch.lorleto.cr7_01.library.operation.PersistenceUtils;
import ch.lorleto.cr7_01.library.operation.SectionDownload;
import ch.lorleto.cr7_01.library.operation.SectionUpdate;
import ch.lorleto.cr7_01.library.operation.SignIn;
import ch.lorleto.cr7_01.library.operation.SignOut;
import ch.lorleto.cr7_01.library.operation.StackDownloadManager;
import ch.lorleto.cr7_01.library.operation.Subscribe;
import ch.lorleto.cr7_01.library.preview.FolioPreviewProvider;
import ch.lorleto.cr7_01.library.preview.FolioPreviewProviderDependencyFactory;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.FolioFactory;
import ch.lorleto.cr7_01.model.OtherFolioPart;
import ch.lorleto.cr7_01.model.Section;
import ch.lorleto.cr7_01.model.Subscription;
import ch.lorleto.cr7_01.model.operation.ArticleParse;
import ch.lorleto.cr7_01.model.operation.FolioParse;
import ch.lorleto.cr7_01.net.HttpUrlConnectionFactory;
import ch.lorleto.cr7_01.pdf.PdfManager;
import ch.lorleto.cr7_01.persistence.ApplicationOpenHelper;
import ch.lorleto.cr7_01.persistence.ModelObjectCache;
import ch.lorleto.cr7_01.persistence.PersistenceManager;
import ch.lorleto.cr7_01.persistence.UpgradeHelper;
import ch.lorleto.cr7_01.persistentcache.PersistentCacheManager;
import ch.lorleto.cr7_01.persistentcache.PersistentCacheTaskFactory;
import ch.lorleto.cr7_01.persistentcache.PersistentCacheUtils;
import ch.lorleto.cr7_01.placeholder.SdcardBrowserActivity;
import ch.lorleto.cr7_01.purchasing.PurchasingServiceFactory;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.signal.collection.SignalingArrayList;
import ch.lorleto.cr7_01.signal.collection.SignalingHashMap;
import ch.lorleto.cr7_01.utils.ActivityLifecycleService;
import ch.lorleto.cr7_01.utils.AlertUtils;
import ch.lorleto.cr7_01.utils.ConnectivityBroadcastReceiver;
import ch.lorleto.cr7_01.utils.DeviceUtils;
import ch.lorleto.cr7_01.utils.ExternalIntentHandler;
import ch.lorleto.cr7_01.utils.FileUtils;
import ch.lorleto.cr7_01.utils.HttpUtils;
import ch.lorleto.cr7_01.utils.JavascriptApiUtils;
import ch.lorleto.cr7_01.utils.JsonUtils;
import ch.lorleto.cr7_01.utils.NetworkUtils;
import ch.lorleto.cr7_01.utils.NotificationHelper;
import ch.lorleto.cr7_01.utils.SharedPreferencesFactory;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;
import ch.lorleto.cr7_01.utils.concurrent.ThreadUtils;
import ch.lorleto.cr7_01.utils.factories.OperationFactory;
import ch.lorleto.cr7_01.utils.factories.ScrollerFactory;
import ch.lorleto.cr7_01.utils.factories.StreamFactory;
import ch.lorleto.cr7_01.utils.factories.ViewFactory;
import ch.lorleto.cr7_01.utils.operation.OperationManager;

import com.adobe.reader.ARApp;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import javax.inject.Singleton;

@Module(
		injects = {
				// Persistence
				PersistenceManager.class,
				PersistenceUtils.class,
				
				// General
				ActivityLifecycleService.class,
				ConnectivityBroadcastReceiver.class,
				NotificationHelper.class,
				NetworkUtils.class,
				OperationFactory.class,
				
				// Auth
				AuthenticationHandler.class,
				AuthenticationHandlerFactory.class,
				AuthenticationApiFactory.class,
				
				DistributionService.class,
				EntitlementService.class,
				DirectEntitlementService.class,
				
				AuthProgressDialogFactory.class,
				DirectEntitlementParser.class,
				EntitlementXmlParser.class,
				
				// Library
				LibraryActivity.class,
				LibraryModel.class,
				LibraryViewModel.class,
				LibraryModelApiFactory.class,
				LibraryOperationFactory.class,
				
				CoverGridView.class,
				EntitlementBannerView.class,
				CoverView.class,
				
				FolioDownload.class,
				FolioOpenController.class,
				FolioUpdate.class,
				StackDownloadManager.class,
				
				PdfManager.class,
				FolioArchive.class,
				
				// Folio Model
				Subscription.class,
				Folio.class,
				OtherFolioPart.class,
				Section.class,
				Article.class,
				ModelObjectCache.class,
				FolioFactory.class,
				
				// Folio Parsing Model
				ArticleParse.class,
				FolioParse.class,
				
				// Folio View
				FolioActivity.class,
				FolioViewModel.class,
				FolioViewController.class,
				NavigationController.class,
				ViewControllerFactory.class,
				ScrollView2D.class,
				
				JavascriptEventToViewerGesture.class,
				
				ArticleContentViewController.class,
				ArticleViewController.class,
				
				ArticleInfoView.class,
				
				// Folio List View
				TocFragment.class,
				TocActivity.class,
				TocListItemView.class,
				
				// Utils / Helpers
				FileUtils.class,
				JsonUtils.class,
				JavascriptApiUtils.class,
				HttpUtils.class,
				ExternalIntentHandler.class,
				SharedPreferencesFactory.class,
				BitmapFactory.class,
				ApplicationOpenHelper.class,
				OperationManager.class,
				
				DeviceUtils.class,
				
				AlertUtils.class,
				ThreadUtils.class,
				BackgroundExecutor.class,
				
				// Content
				CrossfadeView.class,
				ContentFactory.class,
				CustomVideoView.class,
				
				OverlayActionTasks.OpenLinkActionTask.class,
				
				CustomVideoControls.class,
				AnalyticsAppStartCloseMonitor.class,
				AnalyticsFolioController.class,
				PreviewCachingStrategyFactory.class,
				PartDownload.class,

				FolioPreviewProvider.class,
				FolioPreviewProviderDependencyFactory.class,
				AssetView.class,
				ImageOverlayView.class,
				
				FullscreenVideoActivity.class,
				ImageSequenceOverlayView.class,
				MultiStateOverlayView.class,
				ScrollableFrameOverlayView.class,
				ContentViewModel.class,
				
				VideoOverlayView.class,
				VideoOverlayViewModel.class,
				SettingsService.class,
				FolioViewUtils.class,
				OverlayBindingActionService.class,
				FolioPurchase.class,
				
				HttpUrlConnectionFactory.class,
				PurchasingServiceFactory.class,
				RendererFactory.class,
				SignalFactory.class,
				
				PersistentCacheManager.class,
				PersistentCacheUtils.class,
				
				TrackerService.class,
				
				SectionUpdate.class,
				SectionDownload.class,
				FolioXmlReader.class,
				PersistentCacheTaskFactory.class,
				UpgradeHelper.class,
				OmnitureTracker.class,
				SdcardBrowserActivity.class,
				LibraryUpdate.class,
				
				ButtonOverlayView.class,
				ViewFactory.class,
				
				// web overlay
				WebOverlayView.class,
				WebOverlayJavascriptInterface.class,
				WebOverlayLifecycleDelegate.class,
				WebOverlayViewClient.class,
				WebOverlayViewGestureListener.class,
				
				MediaPlaybackManager.class,
				ArticleCacheUtilities.class,
				ScrollerFactory.class,
				StreamFactory.class,
				
				SignIn.class,
				SignOut.class,
				Subscribe.class,
				
				AnalyticsOverlayTrackingMonitor.class,
				OverlayTracker.class,
				OverlayStartTracker.class,
				VideoOverlayTracker.class
		},
		staticInjections = {
				Article.class,
				Folio.class,
				OtherFolioPart.class,
				Section.class,
				Subscription.class,
				
				// Utils / Helpers
				BitmapFactory.class,
				
				// Folio View
				FolioViewUtils.class,
				
				// Downloads
				BaseSectionDownload.class,
				BaseFolioDownload.class,
				
				// Signal Collections
				SignalingHashMap.class,
				SignalingArrayList.class,
				
				// Adobe
				ARApp.class
		},
		library = true
)
public class ApplicationModule {
	
	// Set only by the one-argument constructor. Every provider except provideConnectivityManager
	// dereferences it.
	private MainApplication _app;
	
	// The constructor to use when building the application graph, since it supplies the
	// MainApplication all providers rely on.
	public ApplicationModule(MainApplication app) {
		_app = app;
	}
	
	// Leaves _app null. This is the constructor the module adapter's newModule calls.
	public ApplicationModule() {
	}
	
	// This method, provideMainApplication and provideContext all return the same _app reference
	// under three types. Code asking for any of them gets the application object, never an
	// Activity context.
	@Provides Application provideApplication() {
		return _app;
	}
	
	@Provides MainApplication provideMainApplication() {
		return _app;
	}
	
	@Provides Context provideContext() {
		return _app;
	}
	
	// Returns the graph held by the application. Objects that receive it can look up or inject
	// further instances on demand.
	@Provides ObjectGraph provideGraph() {
		return _app.getApplicationGraph();
	};
	
	// Reads the application's Resources on each call, since this method is not a singleton.
	@Provides Resources provideResources() {
		return _app.getResources();
	};
	
	// OrmLite's OpenHelperManager keeps one shared helper with a use count. @Singleton limits this
	// method to one run per graph, so the graph takes a single reference.
	@Provides @Singleton ApplicationOpenHelper providesApplicationOpenHelper(Context context) {
		// Registers the helper class before getHelper. If the helper is first created here, the
		// manager then knows which class to construct.
		OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);
		// Creates the shared helper on the first call, or returns the existing one, and increases
		// the manager's use count.
		ApplicationOpenHelper helper = OpenHelperManager.getHelper(context, ApplicationOpenHelper.class);
		// OrmLite, not Dagger, constructs the helper, so its @Inject fields are filled here by
		// member injection. ApplicationOpenHelper is listed in injects to allow this.
		_app.getApplicationGraph().inject(helper);
		return helper;
	}
	
	// Binds the DownloadManager type to a StackDownloadManager built from the application.
	// @Singleton makes all callers share its download state.
	@Provides @Singleton DownloadManager provideDownloadManager() {
		return new StackDownloadManager(_app);
	}
	
	// Reads the context from the static MainApplication.getAppContext() rather than _app.
	// getSystemService returns Object, hence the cast.
	@Provides @Singleton ConnectivityManager provideConnectivityManager() {
		return (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	// The implementation is chosen on the first request and cached by @Singleton. Changing the
	// setting later does not switch providers within the same graph.
	@Provides @Singleton
	AuthenticationProvider provideAuthenticationProvider(SettingsService settingsService) {
		// If isAdobeContentViewer() is true, the provider is the graph's DistributionService; if
		// false, it is EntitlementService. Both are fetched from the graph rather than constructed
		// here, so each arrives with its own dependencies injected.
		return settingsService.isAdobeContentViewer()
				? _app.getApplicationGraph().get(DistributionService.class)
				: _app.getApplicationGraph().get(EntitlementService.class);
	}

}
