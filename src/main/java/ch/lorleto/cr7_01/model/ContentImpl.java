package ch.lorleto.cr7_01.model;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.persistence.ModelObjectCache;
import ch.lorleto.cr7_01.persistence.Persistable;
import ch.lorleto.cr7_01.persistence.PostConstruct;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.signal.collection.SignalingHashMap;
import ch.lorleto.cr7_01.signal.collection.SignalingMap;
import ch.lorleto.cr7_01.utils.KeyValidator;
import ch.lorleto.cr7_01.utils.ModificationKey;
import ch.lorleto.cr7_01.utils.operation.Operation;
import ch.lorleto.cr7_01.utils.operation.OperationOwner;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Base of every persisted model object (Folio, Section, parts): locks, dirty flag, change signal,
 * installation and server state, the modification key and the operations running on it.
 */
public abstract class ContentImpl<T extends ContentImpl<T>> implements Content<T>, Persistable, PostConstruct,
		OperationOwner, KeyValidator {

	/**
	 * Column names are also the PropertyChange property names.
	 */
	public static final String LOCAL_STORAGE_ID = "localStorageId";
	public static final String IS_INSTALLED = "isInstalled";
	public static final String INSTALLED_VERSION = "installedVersion";
	public static final String CURRENT_SERVER_VERSION = "currentServerVersion";
	public static final String ROOT = "root";
	public static final String CURRENT_STATE_CHANGING_OPERATION = "currentStateChangingOperation";

	protected static final boolean NEW_INSTANCE = true;

	private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final ReentrantReadWriteLock.ReadLock _readLock = _lock.readLock();
	protected final ReentrantReadWriteLock.WriteLock _writeLock = _lock.writeLock();

	/**
	 * Only holders of this key (or of a key the subclass accepts) may change the object. Read by
	 * reflection in FolioActivity, so the name must stay.
	 */
	ModificationKey modificationKey = new ModificationKey();

	/**
	 * False while the object has changes that are not in the database.
	 */
	protected final AtomicBoolean _persisted;

	@Inject protected SignalFactory _signalFactory;
	protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;
	private boolean _hasPostConstructed = false;

	@DatabaseField(columnName = LOCAL_STORAGE_ID, id = true)
	protected String _localStorageId;
	@DatabaseField(columnName = IS_INSTALLED)
	protected boolean _isInstalled = false;
	@DatabaseField(columnName = INSTALLED_VERSION)
	protected int _installedVersion = -1;
	@DatabaseField(columnName = CURRENT_SERVER_VERSION)
	protected int _currentServerVersion = -1;
	@DatabaseField(columnName = ROOT, dataType = DataType.SERIALIZABLE)
	protected File _root;

	/**
	 * The state-changing operation is stored by id and loaded on first use of
	 * _getCurrentStateChangingOperation(); until then the field may be null.
	 */
	@DatabaseField(columnName = CURRENT_STATE_CHANGING_OPERATION)
	private String _currentStateChangingOperationId;
	private final AtomicBoolean _haveLoadedOperation = new AtomicBoolean(false);
	protected Operation<?> _currentStateChangingOperation;
	private final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<>();

	/**
	 * Used by the database layer and the injector: the row is already persisted.
	 */
	protected ContentImpl() {
		_persisted = new AtomicBoolean(true);
	}

	/**
	 * A new object, not yet in the database, with a fresh local storage id.
	 */
	protected ContentImpl(boolean newInstance) {
		_persisted = new AtomicBoolean(!newInstance);
		_localStorageId = UUID.randomUUID().toString();
	}

	protected static boolean safeAssign(Boolean value) {
		return value != null && value;
	}

	/**
	 * Integers of descriptors are versions: a missing one is -1.
	 */
	protected static int safeAssign(Integer value) {
		return value != null ? value : -1;
	}

	protected static long safeAssign(Long value) {
		return value != null ? value : 0;
	}

	protected abstract Dao<T, String> getInternalDao() throws SQLException;

	@SuppressWarnings("unchecked")
	protected void addToCache(Class<T> clazz) {
		try {
			((ModelObjectCache) getInternalDao().getObjectCache()).silentPut(clazz, _localStorageId, (T) this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Could not add [%s] to the object cache", this);
		}
	}

	@Override
	public void postConstruct() {
		_hasPostConstructed = true;
		_changedSignal = _signalFactory.createSignal();
	}

	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

	@Override
	public boolean validateKey(ModificationKey key) {
		return key != null && key == modificationKey;
	}

	protected void checkKey(ModificationKey key) {
		if (!validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
	}

	/**
	 * Sets a field through the setter, under the write lock, and dispatches the change (with the
	 * calculated changes) once the lock is released. Does nothing if the value is unchanged.
	 */
	@SuppressWarnings("unchecked")
	protected void change(ModificationKey key, String property, Object oldValue, Object newValue, Runnable setter) {
		checkKey(key);
		if (oldValue == null ? newValue == null : oldValue.equals(newValue)) {
			return;
		}
		List<PropertyChange<T>> changes = new ArrayList<>();
		_writeLock.lock();
		try {
			Queue<Object> calculated = getCalculatedPropertyValues();
			setter.run();
			_persisted.set(false);
			changes.add(new PropertyChange<>((T) this, property, oldValue, newValue));
			changes.addAll(getCalculatedChanges(calculated));
		} finally {
			_writeLock.unlock();
		}
		dispatch(changes);
	}

	protected void dispatch(List<PropertyChange<T>> changes) {
		if (!changes.isEmpty() && _changedSignal != null) {
			_changedSignal.dispatch(changes);
		}
	}

	/**
	 * Subclasses add their calculated values after these, and remove them in the same order.
	 */
	protected Queue<Object> getCalculatedPropertyValues() {
		return new LinkedList<>();
	}

	protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues) {
		return new ArrayList<>();
	}

	public Signal<List<PropertyChange<T>>> getChangedSignal() {
		return _changedSignal;
	}

	public String getLocalStorageId() {
		_readLock.lock();
		try {
			return _localStorageId;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isInstalled() {
		_readLock.lock();
		try {
			return _isInstalled;
		} finally {
			_readLock.unlock();
		}
	}

	public int getInstalledVersion() {
		_readLock.lock();
		try {
			return _installedVersion;
		} finally {
			_readLock.unlock();
		}
	}

	public int getCurrentServerVersion() {
		_readLock.lock();
		try {
			return _currentServerVersion;
		} finally {
			_readLock.unlock();
		}
	}

	public File getRoot() {
		_readLock.lock();
		try {
			return _root;
		} finally {
			_readLock.unlock();
		}
	}

	public void setInstalled(ModificationKey key, final boolean isInstalled) {
		change(key, IS_INSTALLED, _isInstalled, isInstalled, new Runnable() {
			@Override
			public void run() {
				_isInstalled = isInstalled;
			}
		});
	}

	public void setInstalledVersion(ModificationKey key, final int installedVersion) {
		change(key, INSTALLED_VERSION, _installedVersion, installedVersion, new Runnable() {
			@Override
			public void run() {
				_installedVersion = installedVersion;
			}
		});
	}

	/**
	 * Takes the install state an installation descriptor gives (null: not known); the caller holds the write lock.
	 * Returns true if a value changed.
	 */
	protected boolean applyInstallation(Boolean isInstalled, Integer installedVersion, String localStorageId) {
		boolean changed = false;
		if (isInstalled != null && isInstalled != _isInstalled) {
			_isInstalled = isInstalled;
			changed = true;
		}
		if (installedVersion != null && installedVersion != _installedVersion) {
			_installedVersion = installedVersion;
			changed = true;
		}
		if (localStorageId != null && !localStorageId.equals(_localStorageId)) {
			_localStorageId = localStorageId;
			changed = true;
		}
		return changed;
	}

	/**
	 * Content gone from the server: it loses its server version, and the next update removes it.
	 */
	public void markForDeletion(ModificationKey key) {
		change(key, CURRENT_SERVER_VERSION, _currentServerVersion, -1, new Runnable() {
			@Override
			public void run() {
				_currentServerVersion = -1;
			}
		});
	}

	public boolean canUpdate() {
		_readLock.lock();
		try {
			return _installedVersion < _currentServerVersion;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean canDownload() {
		Operation<?> op = _getCurrentStateChangingOperation();
		_readLock.lock();
		try {
			return !_isInstalled && op == null;
		} finally {
			_readLock.unlock();
		}
	}

	public abstract long getDownloadSize();

	// OperationOwner

	@Override
	public SignalingMap<String, Operation<?>> getCurrentOperations() {
		return _currentOperations;
	}

	@Override
	public Operation<?> getCurrentStateChangingOperation() {
		return _getCurrentStateChangingOperation();
	}

	protected Operation<?> _getCurrentStateChangingOperation() {
		if (_currentStateChangingOperationId != null && !_haveLoadedOperation.get()) {
			synchronized (_haveLoadedOperation) {
				if (!_haveLoadedOperation.get()) {
					try {
						// No write lock here: callers may hold the read lock (Folio.canDownload).
						Operation<?> op = Operation.getOperationById(this, _currentStateChangingOperationId);
						if (_currentStateChangingOperation == null && !_haveLoadedOperation.get()) {
							_currentStateChangingOperation = op;
						}
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Could not load the operation of [%s]", this);
					}
					_haveLoadedOperation.set(true);
				}
			}
		}
		_readLock.lock();
		try {
			return _currentStateChangingOperation;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Hands the owner's key to the operation; a state-changing operation becomes the current one.
	 */
	@Override
	public void registerOperation(final Operation<?> operation) {
		operation.provideKey(modificationKey);
		_currentOperations.put(operation.getId(), operation);
		if (operation.isStateChanging()) {
			setCurrentStateChangingOperation(operation);
		}
	}

	@Override
	public void operationComplete(Operation<?> operation) {
		_currentOperations.remove(operation.getId());
		if (operation == _getCurrentStateChangingOperation()) {
			setCurrentStateChangingOperation(null);
		}
	}

	private void setCurrentStateChangingOperation(final Operation<?> operation) {
		_haveLoadedOperation.set(true);
		change(modificationKey, CURRENT_STATE_CHANGING_OPERATION, _currentStateChangingOperation, operation,
				new Runnable() {
					@Override
					public void run() {
						synchronized (_haveLoadedOperation) {
							_currentStateChangingOperation = operation;
							_currentStateChangingOperationId = operation != null ? operation.getId() : null;
						}
					}
				});
	}

	// Persistable

	/**
	 * Writes the row when it has unsaved changes. Takes no write lock (Folio calls it under its
	 * read lock).
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void persist() throws SQLException {
		if (!_persisted.getAndSet(true)) {
			try {
				getInternalDao().createOrUpdate((T) this);
			} catch (SQLException e) {
				_persisted.set(false);
				throw e;
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void unpersist() throws SQLException {
		getInternalDao().delete((T) this);
		_persisted.set(false);
	}
}
