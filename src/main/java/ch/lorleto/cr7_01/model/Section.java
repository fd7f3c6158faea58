/*
 * Persists a named group of a Folio's parts in its own ORMLite table and holds those parts in a
 * map keyed by part id. The map is filled from the Article and OtherFolioPart tables on the first
 * getPartsMap call, unless the Section was built from a descriptor, which marks it as already
 * loaded and empty. Download size and persist both walk that map, so either can trigger the load.
 * Version and installation updates first pass checkKey, and validateKey also accepts the Folio's
 * key. Reads of the plain fields take the read lock.
 */
package ch.lorleto.cr7_01.model;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.model.vo.SectionDescriptor;
import ch.lorleto.cr7_01.model.vo.SectionInstallationDescriptor;
import ch.lorleto.cr7_01.persistence.PersistenceManager;
import ch.lorleto.cr7_01.signal.collection.SignalingHashMap;
import ch.lorleto.cr7_01.signal.collection.SignalingMap;
import ch.lorleto.cr7_01.utils.ModificationKey;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A named group of a Folio's parts that is downloaded and updated as a unit. The Section named ""
 * always exists.
 */
@DatabaseTable
public class Section extends ContentImpl<Section> implements PartGroup<Section> {

	@Inject static PersistenceManager _persistenceManager;
	/**
	 * Created by the first getDao call and shared by all Sections afterwards.
	 */
	static Dao<Section, String> _dao = null;

	@DatabaseField(columnName = "name")
	private String _name;
	@DatabaseField(columnName = FolioPart.FOLIO_ID, foreign = true)
	private Folio _folio;

	/**
	 * Tells whether _partsMap has been filled, and is also the monitor for that one-time load.
	 */
	private final AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
	private final SignalingHashMap<String, FolioPart<?>> _partsMap = new SignalingHashMap<>();

	Section() {
		super();
	}

	Section(SectionDescriptor descriptor, Folio folio) {
		super(NEW_INSTANCE);
		_name = descriptor.name;
		_folio = folio;
		_currentServerVersion = safeAssign(descriptor.serverVersion);
		// A Section built from a descriptor has no stored parts yet, so getPartsMap must not query
		// the database.
		_haveLoadedParts.set(true);
	}

	public static Dao<Section, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Section.class);
		}
		return _dao;
	}

	@Override
	protected Dao<Section, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	public void postConstruct() {
		addToCache(Section.class);
		super.postConstruct();
	}

	/**
	 * Accepts the Section's own key and its Folio's.
	 */
	@Override
	public boolean validateKey(ModificationKey key) {
		return super.validateKey(key) || (_folio != null && _folio.validateKey(key));
	}

	public String getName() {
		_readLock.lock();
		try {
			return _name;
		} finally {
			_readLock.unlock();
		}
	}

	public Folio getFolio() {
		_readLock.lock();
		try {
			return _folio;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * The parts of this Section, read from the database on first access.
	 */
	@Override
	public SignalingMap<String, FolioPart<?>> getPartsMap() {
		// Double-checked, so a loaded Section skips the lock, and the second check inside stops
		// two threads from both querying and filling the map.
		if (!_haveLoadedParts.get()) {
			synchronized (_haveLoadedParts) {
				if (!_haveLoadedParts.get()) {
					try {
						List<FolioPart<?>> parts = new ArrayList<>();
						// Parts live in two tables, so both are queried by the foreign section
						// column matched against this Section.
						parts.addAll(Article.getDao().queryBuilder().where().eq(FolioPart.SECTION_ID, this).query());
						parts.addAll(OtherFolioPart.getDao().queryBuilder().where().eq(FolioPart.SECTION_ID, this).query());
						for (FolioPart<?> part : parts) {
							_partsMap.put(part.getId(), part);
						}
						// Set only after both queries succeed; on SQLException the map stays
						// untouched and the flag stays false, so this call returns the map as it
						// was and the next call queries again.
						_haveLoadedParts.set(true);
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the parts of Section [%s]", _name);
					}
				}
			}
		}
		return _partsMap;
	}

	/**
	 * The download size of the Section is the sum of its parts'.
	 */
	@Override
	public long getDownloadSize() {
		// Example: parts of size 100 and 250 give 350, and a Section without parts gives 0.
		long size = 0;
		for (FolioPart<?> part : getPartsMap().values()) {
			size += part.getDownloadSize();
		}
		return size;
	}

	public boolean updateWith(ModificationKey key, SectionDescriptor descriptor) {
		checkKey(key);
		// A missing server version, or one equal to the current one, leaves the Section unchanged
		// and returns false.
		if (descriptor.serverVersion == null || descriptor.serverVersion == getCurrentServerVersion()) {
			return false;
		}
		// Copied to a final local so the anonymous Runnable below can assign it.
		final int version = descriptor.serverVersion;
		change(key, CURRENT_SERVER_VERSION, getCurrentServerVersion(), version, new Runnable() {
			@Override
			public void run() {
				_currentServerVersion = version;
			}
		});
		return true;
	}

	public boolean updateInstallationWith(ModificationKey key, SectionInstallationDescriptor descriptor) {
		// The version update runs first, outside the write lock.
		boolean changed = updateWith(key, descriptor);
		_writeLock.lock();
		try {
			// applyInstallation sits left of || so it runs even when the version already changed.
			changed = applyInstallation(descriptor.isInstalled, descriptor.installedVersion, descriptor.localStorageId) || changed;
			if (changed) {
				// Clearing _persisted marks the Section as changed since it was last stored.
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
		return changed;
	}

	public SectionInstallationDescriptor createSectionInstallationDescriptor() {
		SectionInstallationDescriptor d = new SectionInstallationDescriptor();
		// One read lock covers all five fields, so the descriptor reflects a single state.
		_readLock.lock();
		try {
			d.name = _name;
			d.serverVersion = _currentServerVersion;
			d.isInstalled = _isInstalled;
			d.installedVersion = _installedVersion;
			d.localStorageId = _localStorageId;
		} finally {
			_readLock.unlock();
		}
		return d;
	}

	/**
	 * Also persists the Section's parts.
	 */
	@Override
	public void persist() throws SQLException {
		// The Section row is stored before its parts, which refer to it through their section
		// column.
		super.persist();
		for (FolioPart<?> part : getPartsMap().values()) {
			part.persist();
		}
	}

	@Override
	public String toString() {
		return "Section[" + _name + ", " + _localStorageId + "]";
	}
}
