/*
 * Keeps the app's single set of folios and the operations that change the library. update, signIn,
 * signOut and subscribe only build an operation with the LibraryOperationFactory and start it on
 * the background executor. As OperationOwner, the model gives each registered operation its
 * modification key, tracks it in the current-operation map and clears it in operationComplete. The
 * setters for the subscription state, the folios and lastModified accept only that key, so they
 * can be changed only by code holding it. A completed sign-in or subscription starts another
 * update, and any change of authentication clears lastModified.
 */
package ch.lorleto.cr7_01.library.model;

import ch.lorleto.cr7_01.auth.AuthenticationProvider;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.library.operation.LibraryOperationFactory;
import ch.lorleto.cr7_01.library.operation.SignIn;
import ch.lorleto.cr7_01.library.operation.Subscribe;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.PropertyChange;
import ch.lorleto.cr7_01.purchasing.PurchasingService;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.signal.collection.SignalingHashMap;
import ch.lorleto.cr7_01.signal.collection.SignalingMap;
import ch.lorleto.cr7_01.utils.KeyValidator;
import ch.lorleto.cr7_01.utils.ModificationKey;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;
import ch.lorleto.cr7_01.utils.operation.Operation;
import ch.lorleto.cr7_01.utils.operation.OperationOwner;
import ch.lorleto.cr7_01.utils.operation.OperationState;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The library: the folios by id (read from the database on first use), the operations that change
 * it (update, sign in, sign out, subscribe) and the sign-in and subscription state. Changes are
 * dispatched as "currentStateChangingOperation", "isSignedIn" and "isCurrentlySubscribed". Every
 * operation it owns gets the library's modification key.
 */
@Singleton
public class LibraryModel implements OperationOwner, KeyValidator {

	/**
	 * Checked by identity in validateKey, so only this exact instance is accepted.
	 */
	private final ModificationKey _modificationKey = new ModificationKey();
	private final SignalFactory.SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;
	private final AuthenticationProvider _authenticationProvider;
	private final LibraryOperationFactory _libraryOperationFactory;
	private final BackgroundExecutor _executor;

	/**
	 * Every access in this class synchronizes on the map itself, so loading, adding and removing
	 * folios never interleave.
	 */
	private final SignalingHashMap<String, Folio> _folios = new SignalingHashMap<String, Folio>();
	/**
	 * Set only after a complete read; after an SQLException it stays false, and the next getFolios
	 * reads again, putting the same ids over the folios already read.
	 */
	private boolean _haveLoadedFolios = false;
	/**
	 * Keyed by operation id; an operation is in here from registerOperation until
	 * operationComplete.
	 */
	private final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
	/**
	 * Volatile because it is set by operation callbacks and read from other threads without a
	 * lock.
	 */
	private volatile Operation<?> _currentStateChangingOperation = null;
	private volatile boolean _isCurrentlySubscribed = false;
	/** Last-Modified of the last issue list taken in; null when the library must be listed again in full. */
	private volatile String _lastModified = null;

	private final Signal.Handler<Boolean> _authenticationChangedHandler = new Signal.Handler<Boolean>() {
		@Override
		public void onDispatch(Boolean isSignedIn) {
			// another user may see another list
			_lastModified = null;
			// The handler only receives the new value, so the old value dispatched is its
			// negation.
			_changedSignal.dispatch(PropertyChange.createList(LibraryModel.this, "isSignedIn", !isSignedIn, isSignedIn));
		}
	};

	@Inject
	public LibraryModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider,
			LibraryOperationFactory libraryOperationFactory, BackgroundExecutor executor) {
		_changedSignal = signalFactory.createSignal();
		_authenticationProvider = authenticationProvider;
		_libraryOperationFactory = libraryOperationFactory;
		_executor = executor;

		// Added for the lifetime of this singleton and never removed.
		_authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
	}

	public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal() {
		return _changedSignal;
	}

	/** Fetches the issue list from the distribution server (a LibraryUpdate). */
	public void update() {
		start(_libraryOperationFactory.createLibraryUpdate());
	}

	public void signIn(String authId, String password) {
		start(_libraryOperationFactory.createSignIn(authId, password));
	}

	public void signOut() {
		start(_libraryOperationFactory.createSignOut());
	}

	public void subscribe(String subscriptionId, PurchasingService.PurchaseResponse response) {
		start(_libraryOperationFactory.createSubscribe(subscriptionId, response));
	}

	private void start(Operation<?> operation) {
		// A double start is logged and swallowed, so callers of update and the other starters
		// never see it.
		try {
			operation.start(_executor);
		} catch (Operation.DoubleStartException e) {
			DpsLog.w(DpsLogCategory.OPERATIONS, e, "Unexpected double start");
		}
	}

	public boolean isSignedIn() {
		return _authenticationProvider.isAuthenticated();
	}

	public boolean isCurrentlySubscribed() {
		return _isCurrentlySubscribed;
	}

	public void setCurrentlySubscribed(ModificationKey key, boolean isCurrentlySubscribed) {
		checkKey(key);
		// Dispatches only on an actual change; setting the same value twice gives one event.
		if (_isCurrentlySubscribed != isCurrentlySubscribed) {
			_isCurrentlySubscribed = isCurrentlySubscribed;
			_changedSignal.dispatch(PropertyChange.createList(this, "isCurrentlySubscribed", !isCurrentlySubscribed,
					isCurrentlySubscribed));
		}
	}

	/** The folios by id, read from the database on the first call. */
	public SignalingMap<String, Folio> getFolios() {
		synchronized (_folios) {
			if (!_haveLoadedFolios) {
				try {
					// The read runs inside the lock, so concurrent first callers do not both load;
					// the later one finds the flag set.
					for (Folio folio : Folio.getDao().queryForAll()) {
						_folios.put(folio.getId(), folio);
					}
					_haveLoadedFolios = true;
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "The library could not be read from the database");
				}
			}
			return _folios;
		}
	}

	public void addFolios(ModificationKey key, List<Folio> folios) {
		checkKey(key);
		synchronized (_folios) {
			// A folio with an id that is already present replaces the earlier one.
			for (Folio folio : folios) {
				_folios.put(folio.getId(), folio);
			}
		}
	}

	/** The key must be the library's or, for each folio, one the folio accepts (e.g. its archive's). */
	public void removeFolios(ModificationKey key, List<Folio> folios) {
		// All keys are checked before anything is removed, so one refused folio leaves the whole
		// map unchanged.
		for (Folio folio : folios) {
			if (!folio.validateKey(key)) {
				throw new IllegalArgumentException("You must have the modificationKey in order to remove this folio");
			}
		}
		synchronized (_folios) {
			for (Folio folio : folios) {
				_folios.remove(folio.getId());
			}
		}
		// Cleared even when the list was empty.
		_lastModified = null;
	}

	/** Writes every folio of the library to the database. */
	public void persist() throws SQLException {
		// getFolios loads from the database first if needed; the first SQLException stops the
		// loop, and the folios written before it stay written.
		for (Folio folio : getFolios().values()) {
			folio.persist();
		}
	}

	public String getLastModified() {
		return _lastModified;
	}

	public void setLastModified(ModificationKey key, String lastModified) {
		checkKey(key);
		_lastModified = lastModified;
	}

	@Override
	public boolean validateKey(ModificationKey key) {
		return key == _modificationKey;
	}

	private void checkKey(ModificationKey key) {
		if (!validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify the library");
		}
	}

	@Override
	public SignalingMap<String, Operation<?>> getCurrentOperations() {
		return _currentOperations;
	}

	@Override
	public void registerOperation(Operation<?> operation) {
		// The key is handed over before the operation appears in the current-operation map.
		operation.provideKey(_modificationKey);
		_currentOperations.put(operation.getId(), operation);
		// A newer state-changing operation takes the place of the previous one here without
		// stopping it, and the event carries both.
		if (operation.isStateChanging()) {
			Operation<?> previous = _currentStateChangingOperation;
			_currentStateChangingOperation = operation;
			_changedSignal.dispatch(PropertyChange.createList(this, "currentStateChangingOperation", previous, operation));
		}
	}

	@Override
	public void operationComplete(Operation<?> operation) {
		_currentOperations.remove(operation.getId());
		// A sign-in or a subscription changes what the user may download: the library is listed again at once.
		if (operation.getState() == OperationState.COMPLETED
				&& (operation instanceof SignIn && isSignedIn() || operation instanceof Subscribe)) {
			update();
		}
		// Cleared only if the finishing operation is still the current one, so an older operation
		// that ends after a newer one was registered leaves the newer one in place.
		if (operation == _currentStateChangingOperation) {
			_currentStateChangingOperation = null;
			_changedSignal.dispatch(PropertyChange.createList(this, "currentStateChangingOperation", operation, null));
		}
	}

	@Override
	public Operation<?> getCurrentStateChangingOperation() {
		return _currentStateChangingOperation;
	}
}
