/*
 * Lets Dagger create a FolioActivity and fill in its injected fields. attach looks up one binding
 * for each injected field, plus a members binding for the DpsActivity superclass. getDependencies
 * reports all of them as members-injection dependencies so the graph can link and check them.
 * injectMembers copies each binding's value into the matching field, then hands the object to the
 * superclass binding for the fields it inherits. attach must run before get or injectMembers,
 * because until then every binding field is null.
 */
package ch.lorleto.cr7_01.folioview;

import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.content.ContentFactory;
import ch.lorleto.cr7_01.content.MediaPlaybackManager;
import ch.lorleto.cr7_01.content.RendererFactory;
import ch.lorleto.cr7_01.foliomodel.parser.FolioXmlReader;
import ch.lorleto.cr7_01.folioview.controller.NavigationController;
import ch.lorleto.cr7_01.folioview.controller.ViewControllerFactory;
import ch.lorleto.cr7_01.folioview.gesture.FolioViewGestureDetector;
import ch.lorleto.cr7_01.folioview.gesture.FolioViewGestureListener;
import ch.lorleto.cr7_01.folioview.model.FolioViewModel;
import ch.lorleto.cr7_01.image.BitmapFactory;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.pdf.PdfManager;
import ch.lorleto.cr7_01.persistence.PersistenceManager;
import ch.lorleto.cr7_01.utils.DeviceUtils;
import ch.lorleto.cr7_01.utils.DpsActivity;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;
import ch.lorleto.cr7_01.utils.factories.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acting as Binding, Provider and MembersInjector at once lets the same object build new
 * activities through get and also inject activities that already exist.
 */
public final class FolioActivity$$InjectAdapter extends Binding<FolioActivity> implements Provider<FolioActivity>, MembersInjector<FolioActivity> {
  /**
   * Each binding field holds the resolved dependency for the activity field of the same name;
   * attach sets it and injectMembers reads it.
   */
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<NavigationController> _navigationController;
  private Binding<ContentFactory> _contentFactory;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<OperationFactory> _operationFactory;
  private Binding<TrackerService> _trackerService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FolioViewModel> _viewModel;
  private Binding<RendererFactory> _rendererFactory;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<FolioViewGestureListener> _gestureListener;
  /**
   * Binding for the superclass's injected members, so inherited fields are filled by that binding
   * rather than listed here.
   */
  private Binding<DpsActivity> supertype;

  public FolioActivity$$InjectAdapter() {
    // get answers the first key, the plain class name, and injectMembers answers the "members/"
    // key. The false marks this binding as not a singleton, so each get builds a fresh activity.
    super("ch.lorleto.cr7_01.folioview.FolioActivity", "members/ch.lorleto.cr7_01.folioview.FolioActivity", false, FolioActivity.class);
  }
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request is keyed by the dependency's fully qualified class name and names FolioActivity
    // as the requester, so a missing binding is reported against this class.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.DeviceUtils", FolioActivity.class);
    _navigationController = (Binding<NavigationController>) linker.requestBinding("ch.lorleto.cr7_01.folioview.controller.NavigationController", FolioActivity.class);
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("ch.lorleto.cr7_01.content.ContentFactory", FolioActivity.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("ch.lorleto.cr7_01.foliomodel.parser.FolioXmlReader", FolioActivity.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("ch.lorleto.cr7_01.folioview.controller.ViewControllerFactory", FolioActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("ch.lorleto.cr7_01.library.model.LibraryModel", FolioActivity.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("ch.lorleto.cr7_01.utils.factories.OperationFactory", FolioActivity.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("ch.lorleto.cr7_01.analytics.TrackerService", FolioActivity.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor", FolioActivity.class);
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding("ch.lorleto.cr7_01.folioview.model.FolioViewModel", FolioActivity.class);
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("ch.lorleto.cr7_01.content.RendererFactory", FolioActivity.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("ch.lorleto.cr7_01.image.BitmapFactory", FolioActivity.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("ch.lorleto.cr7_01.pdf.PdfManager", FolioActivity.class);
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("ch.lorleto.cr7_01.content.MediaPlaybackManager", FolioActivity.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("ch.lorleto.cr7_01.persistence.PersistenceManager", FolioActivity.class);
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("ch.lorleto.cr7_01.folioview.gesture.FolioViewGestureDetector", FolioActivity.class);
    _gestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("ch.lorleto.cr7_01.folioview.gesture.FolioViewGestureListener", FolioActivity.class);
    // The superclass is requested by its members key rather than its class key, because only its
    // field injection is needed, not a way to construct it.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/ch.lorleto.cr7_01.utils.DpsActivity", FolioActivity.class, false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into getBindings, because the
    // activity's constructor takes no injected arguments and all its dependencies are fields.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_viewModel);
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_gestureListener);
    injectMembersBindings.add(supertype);
  }
  @Override
  public FolioActivity get() {
    // Builds the activity with its no-argument constructor, then runs the same field injection
    // used for instances that already exist.
    FolioActivity result = new FolioActivity();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(FolioActivity object) {
    // Each get asks the dependency's own binding for a value; whether that value is shared or new
    // depends on how that binding is scoped, not on this adapter.
    object._deviceUtils = _deviceUtils.get();
    object._navigationController = _navigationController.get();
    object._contentFactory = _contentFactory.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._controllerFactory = _controllerFactory.get();
    object._libraryModel = _libraryModel.get();
    object._operationFactory = _operationFactory.get();
    object._trackerService = _trackerService.get();
    object._executor = _executor.get();
    object._viewModel = _viewModel.get();
    object._rendererFactory = _rendererFactory.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._persistenceManager = _persistenceManager.get();
    object._gestureDetector = _gestureDetector.get();
    object._gestureListener = _gestureListener.get();
    // Superclass injection runs last, after all of FolioActivity's own fields have been assigned.
    supertype.injectMembers(object);
  }
}
