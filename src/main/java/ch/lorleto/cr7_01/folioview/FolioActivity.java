/*
 * Shows one folio and handles reading it. onCreate finds the folio from the intent extras, either
 * by id in the library model or by reading a manifest from a directory URI. It stores the folio in
 * the view model, builds the HUD and requests the folio's orientation. If the device is already in
 * a supported orientation, it builds the folio view, wires gestures and navigation signals, and
 * starts a background parse. The parse's completion handler clears the shared operation reference
 * under the same lock that onCreate and onDestroy use, and finishes the activity on error. onPause
 * saves the folio on the executor, and onDestroy cancels the parse and releases shared resources
 * only when the activity is really finishing.
 */
package ch.lorleto.cr7_01.folioview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.content.ContentFactory;
import ch.lorleto.cr7_01.content.MediaPlaybackManager;
import ch.lorleto.cr7_01.content.RendererFactory;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.SupportedOrientations;
import ch.lorleto.cr7_01.foliomodel.parser.FolioReaderException;
import ch.lorleto.cr7_01.foliomodel.parser.FolioXmlReader;
import ch.lorleto.cr7_01.folioview.controller.FolioViewController;
import ch.lorleto.cr7_01.folioview.controller.HudViewController;
import ch.lorleto.cr7_01.folioview.controller.NavigationController;
import ch.lorleto.cr7_01.folioview.controller.ViewControllerFactory;
import ch.lorleto.cr7_01.folioview.gesture.FolioViewGestureDetector;
import ch.lorleto.cr7_01.folioview.gesture.FolioViewGestureListener;
import ch.lorleto.cr7_01.folioview.model.FolioViewModel;
import ch.lorleto.cr7_01.folioview.toc.TocActivity;
import ch.lorleto.cr7_01.image.BitmapFactory;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.model.ContentImpl;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.Orientation;
import ch.lorleto.cr7_01.model.operation.FolioParse;
import ch.lorleto.cr7_01.pdf.PdfManager;
import ch.lorleto.cr7_01.persistence.PersistenceManager;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.utils.DeviceUtils;
import ch.lorleto.cr7_01.utils.DpsActivity;
import ch.lorleto.cr7_01.utils.ModificationKey;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;
import ch.lorleto.cr7_01.utils.factories.OperationFactory;
import ch.lorleto.cr7_01.utils.operation.Operation;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.SQLException;

import javax.inject.Inject;

import net.jcip.annotations.GuardedBy;

public class FolioActivity extends DpsActivity {

	/**
	 * Intent extra keys; when ARG_FOLIO_ID is present it wins, and the directory, scheme and
	 * manifest keys are ignored.
	 */
	public static final String ARG_FOLIO_ID = "folioId";
	public static final String ARG_FOLIO_DIR = "folio_dir";
	public static final String ARG_FOLIO_SCHEME = "folio_scheme";
	public static final String ARG_FOLIO_MANIFEST = "folio_manifest";
	public static final String FOLIO_DEFAULT_SCHEME = "file";

	/**
	 * Stays null while a rotation is pending, which is why onCreateOptionsMenu and onDestroy check
	 * it before use.
	 */
	private FolioViewController _folioViewController;
	private HudViewController _hudController;

	@GuardedBy("_folioParseOperationLock")
	private FolioParse _folioParseOperation;
	/**
	 * Guards every read and write of _folioParseOperation, because the completion handler may
	 * clear it while onCreate or onDestroy is replacing or cancelling it.
	 */
	private final Object _folioParseOperationLock = new Object();

	@Inject DeviceUtils _deviceUtils;
	@Inject NavigationController _navigationController;
	@Inject ContentFactory _contentFactory;
	@Inject FolioXmlReader _folioXmlReader;
	@Inject ViewControllerFactory _controllerFactory;
	@Inject LibraryModel _libraryModel;
	@Inject OperationFactory _operationFactory;
	@Inject TrackerService _trackerService;
	@Inject BackgroundExecutor _executor;
	@Inject FolioViewModel _viewModel;
	@Inject RendererFactory _rendererFactory;
	@Inject BitmapFactory _bitmapFactory;
	@Inject PdfManager _pdfManager;
	@Inject MediaPlaybackManager _mediaPlaybackManager;
	@Inject PersistenceManager _persistenceManager;
	@Inject FolioViewGestureDetector _gestureDetector;
	@Inject FolioViewGestureListener _gestureListener;

	/**
	 * Runs when a parse operation reports its work done. It drops the stored reference first, so a
	 * later onDestroy does not cancel an operation that has already ended. It then reports any
	 * error the operation carries.
	 */
	private final Signal.Handler<Operation<FolioParse.Progress>> _folioParseHandler = new Signal.Handler<Operation<FolioParse.Progress>>() {

		@Override
		public void onDispatch(Operation<FolioParse.Progress> op) {
			// Stays null if the reference was already cleared before this dispatch, in which case
			// the log shows "<unknown>".
			String folioId = null;
			synchronized (_folioParseOperationLock) {
				if ( _folioParseOperation != null ) {
					folioId = _folioParseOperation.getFolioId();
				}
				_folioParseOperation = null;
			}
			DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Lazy parse of %s completed!",
					( folioId != null ? folioId : "<unknown>" ) );
			Throwable error = op.getThrowable();
			if (error != null) {
				postParseError(error);
			}
		}

	};

	/**
	 * The back button is shown when the back stack
	 * has items and is hidden when the back stack is empty
	 */
	private MenuItem _backButton = null;

	/**
	 * Whether the device must still rotate to the requested orientation,
	 * in which case the activity is recreated once the configuration changes
	 */
	private boolean _activityNeedsRotation = false;

	/**
	 * Injects itself from the application graph, so the fields are set even when the system
	 * creates the activity through this constructor rather than through the adapter's get.
	 */
	@Inject
	public FolioActivity() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle extras = getIntent().getExtras();
		Folio folio = getFolioFromExtras(extras);

		// Leaves before the HUD is created; this is safe because a finished activity goes to
		// onDestroy without reaching onResume.
		if (folio == null) {
			DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Failed to load a folio from the Activity extras");
			finish(); // no folio was selected, so we exit
			return;
		}

		// Set the current folio in the view model
		_viewModel.setCurrentFolio(folio);

		_hudController = _controllerFactory.createHudViewController(this, folio);
		// The HUD starts hidden, and a single tap toggles it later.
		_hudController.hideHud();

		// Figure out if the activity will need to be rotated again or not,
		// then set the requested orientation so any future invocation of onCreate()
		// should not require the activity to be rotated.
		SupportedOrientations supportedOrientations = _viewModel.getOrientationToRequest();

		// Checked before any orientation is requested, so a folio with no usable articles never
		// rotates the device.
		if (supportedOrientations == SupportedOrientations.NONE) {
			// If the folio has no supported orientations, then it has no valid articles
			DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.toast_invalid_articles_error));
			finish();
			return;
		}

		// Detect whether the device was already in the right orientation, or whether it will need to rotate
		Orientation deviceOrientation = _deviceUtils.getCurrentOrientation();

		// Example: PORTRAIT_ONLY on a device held in LANDSCAPE gives true. Any other supported
		// value leaves the flag false, so no rotation is awaited.
		if (supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
			_activityNeedsRotation = (deviceOrientation == Orientation.LANDSCAPE);
		}
		else if (supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
			_activityNeedsRotation = (deviceOrientation == Orientation.PORTRAIT);
		}

		// Requested even when a rotation is pending; the resulting configuration change triggers
		// onConfigurationChanged, which recreates the activity.
		_deviceUtils.setRequestedOrientation(this, supportedOrientations);

		// While a rotation is pending, the view, navigation and parse setup are skipped. The
		// recreated instance does this work once the device matches.
		if (!_activityNeedsRotation) {
			_navigationController.setCurrentFolio(folio);
			// Both handlers are removed again in onDestroy, because they refer to this activity
			// instance.
			_navigationController.getNewPositionSavedSignal().add(_backStackSavedHandler);
			_navigationController.getNavigatedBackSignal().add(_navigatedBackHandler);

			_folioViewController = _controllerFactory.createFolioController(folio, this);

			final View view = _folioViewController.getView();
			setContentView(view);

			_gestureListener.setRoot(view);
			// Only taps that no view consumed reach this listener.
			_gestureListener.setUnhandledOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

				@Override
				public boolean onSingleTapConfirmed(MotionEvent event) {
					boolean result = false;

					// A single tap toggles the HUD and is reported as handled only when a HUD
					// controller exists.
					if (_hudController != null) {
						if (_hudController.hudIsVisible())
							_hudController.hideHud();
						else
							_hudController.showHud();

						result = true;
					}

					return result;
				}

				@Override
				public boolean onDoubleTapEvent(MotionEvent event) {
					// Double-tap events are left unhandled here, so they pass on to other
					// handlers.
					return false;
				}

				@Override
				public boolean onDoubleTap(MotionEvent event) {
					return false;
				}
			});

			String folioId = folio.getId();
			// Invoke the background task now
			int firstArticleIndex = folio.getScrollPosition().getFocusIndex();
			synchronized ( _folioParseOperationLock ) {
				// Cancels any earlier operation before replacing it, so at most one parse is
				// referenced at a time.
				if ( _folioParseOperation != null ) {
					_folioParseOperation.cancel();
					_folioParseOperation = null;
				}
				_folioParseOperation = _operationFactory.createFolioParseOperation(folio, firstArticleIndex);
				// The handler is attached before start, so the operation cannot report completion
				// before anyone is listening.
				_folioParseOperation.getWorkDoneSignal().addOnce( _folioParseHandler );
				DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Kicking off lazy parse of %s...", folioId );
				try {
					_folioParseOperation.start( _executor );
				} catch (Operation.DoubleStartException e) {
					DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Hides the HUD on every return to the foreground, not only on first display.
		_hudController.hideHud();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	// Send touch events that no view handled to the gesture processor
	public boolean onTouchEvent(final MotionEvent event) {
		// Touches that no view consumed go to the gesture detector, and its result decides whether
		// the event counts as handled.
		return _gestureDetector.onTouchEvent(event);
	}

	/**
	 * Returns null when the extras are missing, have no id and no directory, or when reading or
	 * marking the manifest fails.
	 */
	private Folio getFolioFromExtras(final Bundle bundle) {
		if (bundle == null) {
			DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Bundle extras are null. Arguments are required to start the folio activity");
			return null;
		}

		final String folioId = bundle.getString(ARG_FOLIO_ID);
		if (folioId != null) {
			// When an id is given, the folio comes from the library model and no file is read.
			return _libraryModel.getFolios().get(folioId);
		}

		final Object folioRootDir = bundle.get(ARG_FOLIO_DIR);
		if (folioRootDir == null) {
			DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Folio root directory was null");
			return null;
		}

		// FolioRootDir can be a String or a Uri
		final Object folioScheme = bundle.get(ARG_FOLIO_SCHEME);
		// An extra that is present but not a String also falls back to the default scheme.
		final String scheme = (folioScheme instanceof String) ? (String)folioScheme : FOLIO_DEFAULT_SCHEME;

		final Object folioXmlFilename = bundle.get(ARG_FOLIO_MANIFEST);
		// Falls back to "Folio.xml" as the manifest name under the directory.
		final String manifest = (folioXmlFilename instanceof String) ? (String)folioXmlFilename : "Folio.xml";

		// A Uri directory is used as given and ignores the scheme extra; any other object is
		// turned into a string and prefixed with the scheme.
		final Uri folioDirUri = (folioRootDir instanceof Uri) ?
				(Uri)folioRootDir :
					Uri.parse(scheme + "://" + folioRootDir.toString());

				final Uri folioXmlUri = Uri.withAppendedPath(folioDirUri, manifest);
				Folio folio = null;
				final Context applicationContext = getApplicationContext();

				try {
					final InputStream inputStream = applicationContext.getContentResolver().openInputStream(folioXmlUri);
					folio = _folioXmlReader.readTopLevelFolioXml(inputStream, folioDirUri);

					// Mark the folio and all of its parts as installed, using the private modification key of ContentImpl
					try{
					// setInstalled requires the folio's modification key, which is held in a
					// private field of ContentImpl, so the key is read by reflection.
					final Field modKeyField = ContentImpl.class.getDeclaredField("modificationKey");
					modKeyField.setAccessible(true);
					final ModificationKey modificationKey = (ModificationKey) modKeyField.get(folio);
					folio.setInstalled(modificationKey, true);
					// Marks every part under the same key as the folio itself.
					for(String partId : folio.getPartsMap().keySet()) {
						folio.getPartsMap().get(partId).setInstalled(modificationKey, true);
					}
					}catch(Exception e) {
						folio = null;
						DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
					}

				} catch (FolioReaderException e) {
					folio = null;
				} catch (FileNotFoundException e) {
					folio = null;
					DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
				}

				return folio;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The folio is captured when the activity pauses, so the background task saves that folio
		// even if the view model changes later.
		final Folio folio = _viewModel.getCurrentFolio();

		if (folio != null) {

			// Saving runs on the background executor rather than in onPause itself; an
			// SQLException is only logged.
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					DpsLog.d(DpsLogCategory.FOLIO_VIEWMODEL, "Persisting folio model for folio view: id = %s", folio.getId());

					try {
						folio.persist();
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}
				}
			});
		}

		_mediaPlaybackManager.onActivityPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The handlers are removed on every destroy, including recreation, so a destroyed instance
		// is no longer notified.
		_navigationController.getNewPositionSavedSignal().remove(_backStackSavedHandler);
		_navigationController.getNavigatedBackSignal().remove(_navigatedBackHandler);
		// isFinishing separates a real exit from a recreation, such as for rotation. Only a real
		// exit cancels the parse, releases the shared factories and clears the view model's folio.
		if ( isFinishing() ) {
			synchronized ( _folioParseOperationLock ) {
				if ( _folioParseOperation != null ) {
					_folioParseOperation.cancel();
					_folioParseOperation = null;
				}
			}
			if (_folioViewController != null) {
				_folioViewController.removeContent();
				_folioViewController = null;
			}
			_bitmapFactory.releaseResources();
			_rendererFactory.releaseResources();
			_viewModel.setCurrentFolio(null);
		}
	}

	/**
	 * This handler is triggered every time the backStack is saved
	 * and will make the back button visible if it's not already
	 * Therefore, the menu must be created before the back stack
	 * is saved, or the back button will not be shown
	 */
	private final Signal.Handler<Void> _backStackSavedHandler = new Signal.Handler<Void>() {

		@Override
		public void onDispatch(Void unused) {
			if (_backButton != null && !_backButton.isVisible())
				_backButton.setVisible(true);
		}
	};

	/**
	 * This handler is triggered every time the user navigates back
	 * and will hide the back button only when the reading position stack is empty
	 * The HUD timer is also restarted in this handler
	 */
	private final Signal.Handler<Void> _navigatedBackHandler = new Signal.Handler<Void>() {

		@Override
		public void onDispatch(Void unused) {
			if (!_navigationController.canGoToPreviousReadingPosition())
				_backButton.setVisible(false);

			_hudController.startHudTimer();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The menu is inflated only when the folio view exists, so no menu appears while a
		// rotation is pending.
		if (_folioViewController != null) {
			getMenuInflater().inflate(R.menu.activity_folio, menu);
			menu.removeItem(R.id.menu_about);
			_backButton = menu.findItem(R.id.back_button);
			// The back button starts visible only when a previous reading position exists; later
			// the two signal handlers update its visibility.
			_backButton.setVisible(_navigationController.canGoToPreviousReadingPosition());
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Recognised items return true; any other item goes to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			_navigationController.gotoLibrary();
			break;

		case R.id.menu_about:
			showAboutDialog();
			break;

		case R.id.back_button:
			_navigationController.goToLastSavedPosition();
			break;

		case R.id.toc_button:
			openToc();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The recreated activity reads its folio from getIntent(), so the new intent is kept first.
		setIntent(intent);
		this.recreate();
	}

	private void postParseError(Throwable error) {
		// The error may be reported from the parse's completion signal, so the toast and finish
		// are posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
	            DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.toast_invalid_articles_error));
				FolioActivity.this.finish();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The recreated instance calls onCreate again, finds the device in the requested
		// orientation and builds the view.
		if (_activityNeedsRotation) {
			this.recreate();
		}
	}

	private void openToc() {
		Intent intent = new Intent(this, TocActivity.class);
		startActivity(intent);

		// Hides the HUD right after the table of contents is launched.
		_hudController.hideHud();
	}

	private void showAboutDialog() {
		Folio folio = _viewModel.getCurrentFolio();
		if (folio != null) {
			// Lists the folio's local storage id and the local storage id of the article at the
			// saved focus index.
			String message = "Folio ID: " + folio.getLocalStorageId() + "\n";
			message = message + "Article ID: " + folio.getArticles().get(folio.getScrollPosition().getFocusIndex()).getLocalStorageId();

			// The dialog is attached to the application's current activity rather than to this
			// one, and an error is logged when there is none.
			Activity currentActivity = MainApplication.getCurrentActivity();
			if (currentActivity != null) {
				new AlertDialog.Builder(currentActivity)
				.setMessage(message)
				.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				})
				.show();
			}
			else
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
		}
	}
}
