/*
 * Shows the library of folios as a cover grid and keeps it in step with the library model, the
 * network state and the sign-in state. onCreate builds the views and subscribes signal handlers on
 * the library model, the network utilities and the authentication provider; onDestroy removes them
 * again. When the model starts an update, sign-out or subscribe operation, the progress bar is
 * shown and a one-shot handler hides it when the work is done. For updates, that handler also
 * records success or signs out on the invalid-ticket error. onStart requests an update, and later
 * network connections retry it until one completes. Options menu items are pruned from settings
 * and prepared again when sign-in or subscription state changes.
 */
package ch.lorleto.cr7_01;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import ch.lorleto.cr7_01.auth.AuthProgressDialogFactory;
import ch.lorleto.cr7_01.auth.AuthenticationFragment;
import ch.lorleto.cr7_01.auth.AuthenticationHandlerFactory;
import ch.lorleto.cr7_01.auth.AuthenticationProvider;
import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.SupportedOrientations;
import ch.lorleto.cr7_01.foliomodel.parser.OverlayType;
import ch.lorleto.cr7_01.library.CoverAdapter;
import ch.lorleto.cr7_01.library.CoverGridView;
import ch.lorleto.cr7_01.library.LibraryInfoView;
import ch.lorleto.cr7_01.library.PreviewCachingStrategy;
import ch.lorleto.cr7_01.library.PreviewCachingStrategyFactory;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.library.model.LibraryViewModel;
import ch.lorleto.cr7_01.library.operation.LibraryUpdate;
import ch.lorleto.cr7_01.library.operation.SignOut;
import ch.lorleto.cr7_01.library.operation.Subscribe;
import ch.lorleto.cr7_01.library.operation.exceptions.DistributionException;
import ch.lorleto.cr7_01.library.operation.exceptions.PurchasingException;
import ch.lorleto.cr7_01.library.preview.FolioPreviewProvider;
import ch.lorleto.cr7_01.model.PropertyChange;
import ch.lorleto.cr7_01.persistentcache.PersistentCacheManager;
import ch.lorleto.cr7_01.placeholder.SdcardBrowserActivity;
import ch.lorleto.cr7_01.purchasing.PurchasingActivity;
import ch.lorleto.cr7_01.purchasing.PurchasingService;
import ch.lorleto.cr7_01.purchasing.PurchasingServiceFactory;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.utils.DeviceUtils;
import ch.lorleto.cr7_01.utils.ExternalIntentHandler;
import ch.lorleto.cr7_01.utils.NetworkUtils;
import ch.lorleto.cr7_01.utils.UriUtils;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;
import ch.lorleto.cr7_01.utils.operation.Operation;
import ch.lorleto.cr7_01.utils.operation.OperationState;

import com.adobe.widget.ProgressBar;
import com.google.common.base.Strings;

import java.util.List;

import javax.inject.Inject;

public class LibraryActivity extends PurchasingActivity
{
	/**
	 * Fragment tag shared by showAuthentication and onCreate, so at most one sign-in dialog is
	 * added and a restored one can be found again.
	 */
	public static final String AUTH_DIALOG_TAG = "authDialog";
	private CoverGridView _gridView;
	@Inject PreviewCachingStrategyFactory _cachingStrategyFactory;
	private ProgressBar _progressBar;
	@Inject LibraryModel _libraryModel;
	@Inject LibraryViewModel _libraryViewModel;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject DeviceUtils _deviceUtils;
	@Inject SettingsService _settingsService;
	@Inject PurchasingServiceFactory _purchasingServiceFactory;
	@Inject FolioPreviewProvider _previewProvider;
	@Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
	@Inject AuthenticationProvider _authenticationProvider;
	@Inject AuthProgressDialogFactory _authProgressDialogFactory;
	@Inject BackgroundExecutor _executor;
	@Inject NetworkUtils _networkUtils;
	@Inject PersistentCacheManager _persistentCacheManager;
	/**
	 * Starts true and is reset to true on each onStart; only a COMPLETED LibraryUpdate sets it
	 * false, and while it is true a network reconnect triggers another update.
	 */
	private boolean _libraryUpdateNeeded = true;
	/**
	 * Set once onCreateOptionsMenu has run; until then workaroundMenuPrerendering does nothing,
	 * since there is no menu to invalidate.
	 */
	private boolean _optionsMenuCreated = false;
	/**
	 * Null unless isAdobeContentViewer is true, because only initLibraryInfoView assigns it and
	 * setupLibraryInfoView checks the same setting first.
	 */
	private LibraryInfoView _libraryInfoView;

	/**
	 * View changes are posted with runOnUiThread so they run on the UI thread whichever thread
	 * dispatches the model's change signal.
	 */
	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
	{
		@Override
		public void onDispatch( final List<PropertyChange<LibraryModel>> propertyChanges )
		{
			for( final PropertyChange<LibraryModel> change : propertyChanges )
			{
				if( change.getPropertyName().equals( "currentStateChangingOperation" ) )
				{
					final Operation currentStateChangingOperation = _libraryModel.getCurrentStateChangingOperation();

					// Only these three operation types drive the progress bar; addOnce attaches
					// the done handler for this operation alone, so each new operation registers
					// it afresh.
					if( currentStateChangingOperation instanceof LibraryUpdate ||
					    currentStateChangingOperation instanceof SignOut ||
					    currentStateChangingOperation instanceof Subscribe )
					{
						currentStateChangingOperation.getWorkDoneSignal().addOnce( _libraryOperationDoneHandler );

						runOnUiThread( new Runnable()
						{
							@Override
							public void run()
							{
								_progressBar.setVisibility( View.VISIBLE );
							}
						} );
					}

					// A Subscribe also gets the exception handler on the same work-done signal,
					// which may show a purchasing alert.
					if( currentStateChangingOperation instanceof Subscribe )
					{
						( (Subscribe)currentStateChangingOperation ).getWorkDoneSignal().addOnce( _subscribeExceptionHandler );
					}
				}

				// Subscription status affects the subscribe menu item's visibility, so the menu is
				// prepared again.
				if( change.getPropertyName().equals( "isCurrentlySubscribed" ) )
				{
					workaroundMenuPrerendering();
				}
			}
		}
	};

	private final Signal.Handler<Operation<Void>> _subscribeExceptionHandler = new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch( final Operation<Void> voidOperation )
		{
			// Handle Exception / Error
			final Throwable subscribeThrowable = voidOperation.getThrowable();

			// Only a PurchasingException produces an alert; any other throwable, or none, shows
			// nothing.
			if( subscribeThrowable instanceof PurchasingException )
			{
				final int messageId = ( (PurchasingException)subscribeThrowable ).getAlertMessageId();
				alert( messageId );
			}
		}
	};

	private final Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>()
	{
		@Override
		public void onDispatch( final NetworkInfo eventArg )
		{
			// Updates only when one is still needed, the new network state is connected and no
			// other state-changing operation is running; a null NetworkInfo counts as
			// disconnected. Example: a failed update leaves the flag true, so the next connected
			// network change calls update again.
			if( _libraryUpdateNeeded )
			{
				if( eventArg == null || !eventArg.isConnected() || _libraryModel.getCurrentStateChangingOperation() != null )
				{
					return;
				}

				_libraryModel.update();
			}
		}
	};

	private final Signal.Handler<Operation<Void>> _libraryOperationDoneHandler = new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch( final Operation<Void> voidOperation )
		{
			// Only a LibraryUpdate changes the update flag; after a sign-out or subscribe the flag
			// keeps its value.
			if( voidOperation instanceof LibraryUpdate )
			{
				if( voidOperation.getState() == OperationState.COMPLETED )
				{
					_libraryUpdateNeeded = false;
				}
				else
				{
					// A failed update with distribution error code 65 forces a sign out.
					final Throwable libraryUpdateThrowable = voidOperation.getThrowable();

					if( libraryUpdateThrowable instanceof DistributionException
					&& ( (DistributionException)libraryUpdateThrowable ).getErrorCode() == DistributionException.INVALID_TICKET )
					{
						_libraryModel.signOut();
					}
				}
			}

			// Runs for every operation type the change handler registered, hiding the progress bar
			// and re-evaluating the info panel, since sign-in state or folio count may have
			// changed.
			runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					_progressBar.setVisibility( View.INVISIBLE );
					setupLibraryInfoView();
				}
			} );
		}
	};

	/**
	 * Sign-in state changes both the authenticate item's title and whether the info panel shows.
	 */
	private Signal.Handler<Boolean> _authChangeHandler = new Signal.Handler<Boolean>()
	{
		@Override
		public void onDispatch( Boolean eventArg )
		{
			workaroundMenuPrerendering();

			runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					setupLibraryInfoView();
				}
			} );
		}
	};

	private Signal.Handler<List<PropertyChange<LibraryModel>>> _subscribedChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
	{
		@Override
		public void onDispatch( final List<PropertyChange<LibraryModel>> propertyChanges )
		{
			for( final PropertyChange<LibraryModel> change : propertyChanges )
			{
				if( change.getPropertyName().equals( "isCurrentlySubscribed" ) )
				{
					workaroundMenuPrerendering();
				}
			}
		}
	};

	private LibraryInfoView.OnLinkClickListener _onLinkClickListener = new LibraryInfoView.OnLinkClickListener()
	{
		@Override
		public void onClick( final String link )
		{
			// The special sign-in link opens the sign-in dialog; any other link is handed to
			// whatever app handles ACTION_VIEW for that URI.
			if( link.equals( "acv:signIn" ) )
			{
				showAuthentication();
			}
			else
			{
				final Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( link ) );
				startActivity( intent );
			}
		}
	};

	public LibraryActivity()
	{
		// Fields are injected in the constructor, before onCreate, so every @Inject field is set
		// when the lifecycle methods run.
		MainApplication.getApplication().getApplicationGraph().inject( this );
	}

	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// The framework restores an open sign-in dialog without the dependencies that init gives it.
		final AuthenticationFragment restoredAuthFragment = (AuthenticationFragment) getFragmentManager().findFragmentByTag( AUTH_DIALOG_TAG );
		if( restoredAuthFragment != null )
		{
			// Passes the same six collaborators that showAuthentication gives a new dialog.
			restoredAuthFragment.init( _libraryModel, _authenticationHandlerFactory, _authProgressDialogFactory, _networkUtils, _settingsService, _externalIntentHandler );
		}

		_deviceUtils.setRequestedOrientation( this, SupportedOrientations.PORTRAIT_ONLY );

		// init must run before the handlers are added, since they touch _progressBar and
		// _libraryInfoView, which init assigns.
		init();

		_libraryModel.getChangedSignal().add( _libraryChangeHandler );
		_networkUtils.getNetworkChangedSignal().add( _networkChangeHandler );
		_authenticationProvider.getAuthenticationChangedSignal().add( _authChangeHandler );

		_libraryModel.getChangedSignal().add( _subscribedChangeHandler );

		// The adapter is built around the view model's displayable folio list, then the list is
		// refreshed before the adapter is attached to the grid.
		final CoverAdapter adapter = new CoverAdapter( this, _libraryViewModel, _previewProvider, _libraryViewModel.getDisplayableFolios() );
		_libraryViewModel.updateDisplayableFolios();
		_gridView.setAdapter( adapter );

		// The caching strategy listens both to adapter data changes and to grid scrolling.
		final PreviewCachingStrategy strategy = _cachingStrategyFactory.create( _gridView );
		adapter.registerDataSetObserver( strategy );
		_gridView.setOnScrollListener( strategy );
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Each return to the foreground demands a fresh library update; if another state-changing
		// operation is running now, the update is skipped here and the network handler can start
		// it on the next connected network change.
		_libraryUpdateNeeded = true;

		if( _libraryModel.getCurrentStateChangingOperation() == null )
		{
			_libraryModel.update();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Removes the same handler instances added in onCreate, so later dispatches no longer
		// reach this destroyed activity.
		_libraryModel.getChangedSignal().remove( _libraryChangeHandler );
		_networkUtils.getNetworkChangedSignal().remove( _networkChangeHandler );
		_authenticationProvider.getAuthenticationChangedSignal().remove( _authChangeHandler );
		_libraryModel.getChangedSignal().remove( _subscribedChangeHandler );

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu( final Menu menu )
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.activity_library, menu );

		// The sign-in item is dropped when IntegratorId is empty but AccountId is set; with both
		// empty, or with IntegratorId set, it stays.
		if( ( Strings.isNullOrEmpty( _settingsService.getString( "IntegratorId" ) ) && !Strings.isNullOrEmpty( _settingsService.getString( "AccountId" ) ) ) )
		{
			menu.removeItem( R.id.menu_authenticate );
		}

		// With no default subscription configured there is nothing to buy, so the subscribe item
		// is removed.
		if( ( Strings.isNullOrEmpty( _settingsService.getString( "Marketplace/Amazon/DefaultSubscription" ) ) ) )
		{
			menu.removeItem( R.id.menu_subscribe );
		}

		final String privacyPolicyUrl = _settingsService.getString( "PrivacyPolicyUrl" );

		// The privacy policy item stays only for a URL that UriUtils accepts as a URI and does not
		// accept as a file URI.
		if( !UriUtils.isUriValid( privacyPolicyUrl ) || UriUtils.isFileUriValid( privacyPolicyUrl ) )
		{
			menu.removeItem( R.id.menu_privacy_policy );
		}

		menu.removeItem( R.id.menu_sdcard_browser );

		menu.removeItem( R.id.menu_update_library );

		menu.removeItem( R.id.menu_persistentcache );

		// Recorded so workaroundMenuPrerendering knows a menu exists to invalidate.
		_optionsMenuCreated = true;
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onPrepareOptionsMenu( final Menu menu )
	{
		// Items removed in onCreateOptionsMenu come back null from findItem, hence the null
		// checks.
		final MenuItem item = menu.findItem( R.id.menu_authenticate );

		if( item != null )
		{
			if( _libraryModel.isSignedIn() )
			{
				item.setTitle( getResources().getString( R.string.authenticationTitleSignedIn ) );
			}
			else
			{
				item.setTitle( getResources().getString( R.string.authenticationTitleSignedOut ) );
			}
		}

		final MenuItem sitem = menu.findItem( R.id.menu_subscribe );

		if( sitem != null )
		{
			// The subscribe item is hidden once subscribed and shown again when
			// isCurrentlySubscribed is false the next time the menu is prepared.
			if( _libraryModel.isCurrentlySubscribed() )
			{
				sitem.setVisible( false );
			}
			else
			{
				sitem.setVisible( true );
			}
		}
		
		final MenuItem persistentcache = menu.findItem( R.id.menu_persistentcache );

		if( persistentcache != null )
		{
			if (_persistentCacheManager.isEnabled())
			{
				persistentcache.setTitle( "Disable PersistentCache" );
			}
			else
			{
				persistentcache.setTitle( "Enable PersistentCache" );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item )
	{
		// Handle item selection Settings
		if( item.getItemId() == R.id.menu_authenticate )
		{
			// One item toggles: it signs out when signed in and otherwise opens the sign-in
			// dialog.
			if( _libraryModel.isSignedIn() )
			{
				_libraryModel.signOut();
			}
			else
			{
				showAuthentication();
			}
		}
		else if( item.getItemId() == R.id.menu_subscribe )
		{
			showSubscription();
		}
		else if( item.getItemId() == R.id.menu_privacy_policy )
		{
			final Uri privacyPolicyUri = Uri.parse( _settingsService.getString( "PrivacyPolicyUrl" ) );
			_externalIntentHandler.handleUriWithAnalytics( privacyPolicyUri, null, OverlayType.APPLICATION );
		}
		else if( item.getItemId() == R.id.menu_about )
		{
			showAboutDialog();
		}
		else if( item.getItemId() == R.id.menu_sdcard_browser )
		{
			final Intent sdcardBrowserIntent = new Intent( this, SdcardBrowserActivity.class );
			startActivityForResult( sdcardBrowserIntent, 0 );
		}
		else if( item.getItemId() == R.id.menu_update_library )
		{
			_libraryModel.update();
		}
		else if( item.getItemId() == R.id.menu_persistentcache )
		{
			_persistentCacheManager.enable( !_persistentCacheManager.isEnabled() );
		}

		// Each branch still falls through to the superclass, whose result is returned.
		return super.onOptionsItemSelected( item );
	}

	public void showAuthentication()
	{
		// Checking the tag prevents a second dialog; executePendingTransactions makes the new
		// fragment findable right away, so an immediate repeated call sees it and returns.
		if( this.getFragmentManager().findFragmentByTag( AUTH_DIALOG_TAG ) == null )
		{
			final AuthenticationFragment authFragment = new AuthenticationFragment();
			authFragment.init( _libraryModel, _authenticationHandlerFactory, _authProgressDialogFactory, _networkUtils, _settingsService, _externalIntentHandler );
			authFragment.show( getFragmentManager(), AUTH_DIALOG_TAG );
			getFragmentManager().executePendingTransactions();
		}
	}

	public void showSubscription()
	{
		// The purchase call runs on the background executor rather than the calling thread, and
		// any exception it throws is only logged.
		_executor.execute( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final String subscriptionId = _settingsService.getString( "Marketplace/Amazon/DefaultSubscription" );
					final PurchasingService.PurchaseResponse response = _purchasingServiceFactory.getPurchasingService().purchase( LibraryActivity.this, subscriptionId, "" );

					// Any response other than ERROR is passed with the subscription id to
					// _libraryModel.subscribe.
					if( !( response.response == PurchasingService.Response.ERROR ) )
					{
						_libraryModel.subscribe( subscriptionId, response );
					}
					else
					{
						DpsLog.i( DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed." );
					}
				}
				catch( final Exception e )
				{
					DpsLog.i( DpsLogCategory.PURCHASING, e, "[%s] Something went wrong while purchasing a subscription %s", _settingsService.getString( "Marketplace/Amazon/DefaultSubscription" ) );
				}
			}
		} );
	}

	private void showAboutDialog()
	{

		// Builds the text as the magazine id, a blank line, then the client version; an empty
		// client version falls back to "v" plus the viewer's compact version string.
		String message = getResources().getString(R.string.magazineId) + "\n\n";

		final String clientVersion = _deviceUtils.getClientVersion();

		if( !clientVersion.isEmpty() )
		{
			message += clientVersion;
		}
		else
		{
			message += "v" + MainApplication.VIEWER_VERSION.toCompactString();
		}

		// The dialog is built on the application's current activity, not necessarily this one;
		// with none available, only an error is logged.
		final Activity currentActivity = MainApplication.getCurrentActivity();

		if( currentActivity != null )
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder( currentActivity )
						.setMessage( message )
						.setPositiveButton( R.string.alert_ok, new DialogInterface.OnClickListener()
						{
							public void onClick( final DialogInterface dialog, final int which )
							{
							}
						} );

			builder.show();
		}
		else
		{
			DpsLog.e( DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null" );
		}
	}

	private void alert( final int messageId )
	{
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// A message id of 0 shows no alert.
				if( messageId != 0 )
				{
					final AlertDialog.Builder builder = new AlertDialog.Builder( LibraryActivity.this ).setMessage( messageId ).setPositiveButton( R.string.alert_ok, new DialogInterface.OnClickListener()
					{
						public void onClick( final DialogInterface dialog, @SuppressWarnings( "unused" ) final int which )
						{

						}
					} );

					builder.show();
				}
			}
		} );
	}

	private void init()
	{
		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		super.setContentView( R.layout.activity_library );

		_progressBar = (ProgressBar)findViewById( R.id.activity_bar );
		_progressBar.setIndeterminate( true );

		_gridView = (CoverGridView)findViewById( R.id.gridview );

		initLibraryInfoView();
	}

	/**
	 * Called from the signal handlers for sign-in and subscription changes, so
	 * onPrepareOptionsMenu refreshes the authenticate title and the subscribe item's visibility.
	 */
	private void workaroundMenuPrerendering()
	{
		if( _optionsMenuCreated )
		{
			// Once the menu exists, invalidate it so it is prepared again with the current state.
			runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					invalidateOptionsMenu();
				}
			} );
		}
	}

	private void initLibraryInfoView()
	{
		// The info view is inflated into the activity frame only in this mode; otherwise
		// _libraryInfoView stays null.
		if( _settingsService.isAdobeContentViewer() )
		{
			final FrameLayout layout = (FrameLayout)findViewById( R.id.activity_frame );
			getLayoutInflater().inflate( R.layout.view_library_info, layout );
			_libraryInfoView = (LibraryInfoView)findViewById( R.id.library_info_view );
			_libraryInfoView.setOnLinkClickListener( _onLinkClickListener );
			setupLibraryInfoView();
		}
	}

	private void setupLibraryInfoView()
	{
		if( _settingsService.isAdobeContentViewer() )
		{
			// The panel shows only when nobody is signed in and the library holds no folios; when
			// hidden, INVISIBLE keeps its layout space.
			if( !_authenticationProvider.isAuthenticated() && _libraryModel.getFolios().isEmpty() )
			{
				_libraryInfoView.setVisibility(View.VISIBLE);
			}
			else
			{
				_libraryInfoView.setVisibility(View.INVISIBLE);
			}
		}
	}
}
