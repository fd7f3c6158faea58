package ch.lorleto.cr7_01.model;

import ch.lorleto.cr7_01.model.vo.ArticleDescriptor;
import ch.lorleto.cr7_01.model.vo.ArticleInstallationDescriptor;
import ch.lorleto.cr7_01.model.vo.DownloadPriority;
import ch.lorleto.cr7_01.utils.FileUtils;
import ch.lorleto.cr7_01.utils.ModificationKey;

import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A downloadable part of a Folio (an Article or another part), kept in its Folio's and its
 * Section's parts maps. Parts queue for download by priority (high first), then by index.
 */
public abstract class FolioPart<T extends FolioPart<T>> extends ContentImpl<T> implements Comparable<FolioPart<?>> {

	public static final String FOLIO_ID = "folioId";
	public static final String SECTION_ID = "sectionId";

	@Inject FileUtils _fileUtils;

	@DatabaseField(columnName = "id")
	protected String _id;
	@DatabaseField(columnName = "serverId")
	protected String _serverId;
	@DatabaseField(columnName = "downloadSize")
	protected long _downloadSize;
	@DatabaseField(columnName = "uncompressedSize")
	protected long _uncompressedSize;
	@DatabaseField(columnName = "md5")
	protected String _md5;
	@DatabaseField(columnName = "sectionName")
	protected String _sectionName;
	@DatabaseField(columnName = "downloadPriority")
	protected DownloadPriority _downloadPriority;
	@DatabaseField(columnName = "partIndex")
	protected int _index;
	@DatabaseField(columnName = FOLIO_ID, foreign = true)
	protected Folio _folio;
	@DatabaseField(columnName = SECTION_ID, foreign = true)
	protected Section _section;

	protected FolioPart() {
		super();
	}

	protected FolioPart(ArticleDescriptor descriptor, Folio folio) {
		super(NEW_INSTANCE);
		if (descriptor.id == null) {
			throw new IllegalArgumentException("A part cannot be created without an ID");
		}
		_id = descriptor.id;
		_folio = folio;
		_root = descriptor.root;
		_currentServerVersion = safeAssign(descriptor.serverVersion);
		copyFrom(descriptor);
	}

	/**
	 * Copies the descriptor's non-null fields; returns true if one changed.
	 */
	protected boolean copyFrom(ArticleDescriptor d) {
		boolean changed = false;
		if (d.serverId != null && !d.serverId.equals(_serverId)) { _serverId = d.serverId; changed = true; }
		if (d.downloadSize != null && d.downloadSize != _downloadSize) { _downloadSize = d.downloadSize; changed = true; }
		if (d.uncompressedSize != null && d.uncompressedSize != _uncompressedSize) { _uncompressedSize = d.uncompressedSize; changed = true; }
		if (d.md5 != null && !d.md5.equals(_md5)) { _md5 = d.md5; changed = true; }
		if (d.section != null && !d.section.equals(_sectionName)) { _sectionName = d.section; changed = true; }
		if (d.downloadPriority != null && d.downloadPriority != _downloadPriority) { _downloadPriority = d.downloadPriority; changed = true; }
		if (d.index != null && d.index != _index) { _index = d.index; changed = true; }
		return changed;
	}

	/**
	 * Looks the part up by local storage id among the Articles, then the other parts.
	 */
	public static FolioPart<?> queryForId(String id) throws SQLException {
		FolioPart<?> part = Article.getDao().queryForId(id);
		return part != null ? part : OtherFolioPart.getDao().queryForId(id);
	}

	/**
	 * Accepts the part's own key, its Section's and its Folio's.
	 */
	@Override
	public boolean validateKey(ModificationKey key) {
		return super.validateKey(key) || (_section != null && _section.validateKey(key))
				|| (_folio != null && _folio.validateKey(key));
	}

	public String getId() {
		_readLock.lock();
		try {
			return _id;
		} finally {
			_readLock.unlock();
		}
	}

	public String getServerId() {
		_readLock.lock();
		try {
			return _serverId;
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

	public Section getSection() {
		_readLock.lock();
		try {
			return _section;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Without a root of its own, a part lives in the folder named after its local storage id
	 * inside its Folio's root. Locks are not nested, as the Folio locks itself before its parts.
	 */
	@Override
	public File getRoot() {
		File root = super.getRoot();
		Folio folio = getFolio();
		if (root == null && folio != null && folio.getRoot() != null) {
			root = new File(folio.getRoot(), getLocalStorageId());
		}
		return root;
	}

	@Override
	public long getDownloadSize() {
		_readLock.lock();
		try {
			return _downloadSize;
		} finally {
			_readLock.unlock();
		}
	}

	public long getUncompressedSize() {
		_readLock.lock();
		try {
			return _uncompressedSize;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * The file a download of this part is written to before it is extracted into the root.
	 */
	public File getTempFile(ModificationKey key) {
		checkKey(key);
		return new File(getRoot().getPath() + ".download");
	}

	public void associateFolio(Folio folio) {
		_writeLock.lock();
		try {
			_folio = folio;
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
		folio.addPart(this);
	}

	public void associateSection(Section section) {
		_writeLock.lock();
		try {
			_section = section;
			_sectionName = section.getName();
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
		section.getPartsMap().put(getId(), this);
	}

	/**
	 * Detaches the part from its Folio and Section; the row and the files stay.
	 */
	public void orphan() {
		File root = getRoot();
		Folio folio;
		Section section;
		_writeLock.lock();
		try {
			_root = root;
			folio = _folio;
			section = _section;
			_folio = null;
			_section = null;
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
		if (folio != null) {
			folio.removePart(this);
		}
		if (section != null && section.getPartsMap().get(getId()) == this) {
			section.getPartsMap().remove(getId());
		}
	}

	/**
	 * Removes the row and the part's files.
	 */
	public void delete() throws SQLException {
		File root = getRoot();
		unpersist();
		if (root != null) {
			_fileUtils.recursiveDelete(root, null);
			new File(root.getPath() + ".download").delete();
		}
	}

	public boolean updateWith(ModificationKey key, ArticleDescriptor descriptor) {
		checkKey(key);
		List<PropertyChange<T>> changes = new ArrayList<>();
		boolean changed;
		_writeLock.lock();
		try {
			int oldVersion = _currentServerVersion;
			if (descriptor.serverVersion != null && descriptor.serverVersion != _currentServerVersion) {
				_currentServerVersion = descriptor.serverVersion;
				changes.add(new PropertyChange<>(self(), CURRENT_SERVER_VERSION, oldVersion, _currentServerVersion));
			}
			changed = copyFrom(descriptor) || !changes.isEmpty();
			if (changed) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
		dispatch(changes);
		return changed;
	}

	public boolean updateInstallationWith(ModificationKey key, ArticleInstallationDescriptor descriptor) {
		boolean changed = updateWith(key, descriptor);
		_writeLock.lock();
		try {
			changed = applyInstallation(descriptor.isInstalled, descriptor.installedVersion, descriptor.localStorageId) || changed;
			if (descriptor.root != null && !descriptor.root.equals(_root)) {
				_root = descriptor.root;
				changed = true;
			}
			if (changed) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
		return changed;
	}

	/**
	 * With installation, a full snapshot of the part (local storage id, root, install state);
	 * without, the seed for a new part replacing this one. Tiles are never included.
	 */
	public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean withInstallation) {
		ArticleInstallationDescriptor d = new ArticleInstallationDescriptor();
		_readLock.lock();
		try {
			d.id = _id;
			d.serverId = _serverId;
			d.serverVersion = _currentServerVersion;
			d.downloadSize = _downloadSize;
			d.uncompressedSize = _uncompressedSize;
			d.md5 = _md5;
			d.section = _sectionName;
			d.downloadPriority = _downloadPriority;
			d.index = _index;
			if (withInstallation) {
				d.isInstalled = _isInstalled;
				d.installedVersion = _installedVersion;
				d.localStorageId = _localStorageId;
				d.root = _root;
			}
		} finally {
			_readLock.unlock();
		}
		return d;
	}

	@SuppressWarnings("unchecked")
	private T self() {
		return (T) this;
	}

	@Override
	public int compareTo(FolioPart<?> other) {
		int byPriority = Integer.compare(rank(other._downloadPriority), rank(_downloadPriority));
		return byPriority != 0 ? byPriority : Integer.compare(_index, other._index);
	}

	private static int rank(DownloadPriority priority) {
		return priority != null ? priority.ordinal() : DownloadPriority.MEDIUM.ordinal();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + _id + ", " + _localStorageId + "]";
	}
}
