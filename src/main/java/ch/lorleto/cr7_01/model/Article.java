/*
 * Holds one article's persisted descriptor fields together with page data taken from its manifest,
 * all guarded by the read/write lock inherited from ContentImpl. Getters take the read lock, and
 * writers take the write lock, then signal their listeners only after releasing it. The object
 * must be injected and post-constructed before use, because the change signals are created in
 * postConstruct. Descriptor updates go through copyFrom, the manifest arrives through
 * setArticleManifest, and scroll moves go through setScrollPosition, which marks the row dirty for
 * the next persist.
 */
package ch.lorleto.cr7_01.model;

import android.net.Uri;

import ch.lorleto.cr7_01.foliomodel.LayoutType;
import ch.lorleto.cr7_01.foliomodel.TargetDimension;
import ch.lorleto.cr7_01.foliomodel.Tile;
import ch.lorleto.cr7_01.model.vo.ArticleDescriptor;
import ch.lorleto.cr7_01.model.vo.ArticleInstallationDescriptor;
import ch.lorleto.cr7_01.persistence.PersistenceManager;
import ch.lorleto.cr7_01.signal.ChangeSignalMessage;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.ModificationKey;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

/**
 * An article of a Folio. Its descriptor data is persisted; its pages (tiles, layout) come from its
 * own manifest, read lazily (ArticleParse), after which "isArticleManifestLoaded" is dispatched.
 */
@DatabaseTable
public class Article extends FolioPart<Article> {

	/**
	 * Property name of the single PropertyChange that setArticleManifest dispatches, which
	 * listeners match on.
	 */
	public static final String IS_ARTICLE_MANIFEST_LOADED = "isArticleManifestLoaded";

	@Inject static PersistenceManager _persistenceManager;
	/**
	 * Shared by every Article: created from the injected PersistenceManager on the first getDao
	 * call and reused afterwards.
	 */
	static Dao<Article, String> _dao = null;

	@DatabaseField(columnName = "title")
	private String _title;
	@DatabaseField(columnName = "kicker")
	private String _kicker;
	@DatabaseField(columnName = "isAdvertisement")
	private boolean _isAdvertisement;
	@DatabaseField(columnName = "hideFromToc")
	private boolean _hideFromToc;
	@DatabaseField(columnName = "tocThumbnail")
	private String _tocThumbnail;
	/**
	 * Stored serialized in one column; new articles start at BEGINNING, and loaded rows take the
	 * stored value.
	 */
	@DatabaseField(columnName = "articleScrollPosition", dataType = DataType.SERIALIZABLE)
	private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

	/**
	 * Created in postConstruct, so setScrollPosition can only dispatch after postConstruct has
	 * run.
	 */
	private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

	// From the article manifest
	private boolean _isArticleManifestLoaded = false;
	/**
	 * The manifest fields have no database column, so an article read back from the database has
	 * them unset until setArticleManifest runs again.
	 */
	private List<Tile> _portraitTiles;
	private List<Tile> _landscapeTiles;
	/**
	 * -1 means the manifest gave no count, because safeAssign maps a null Integer to -1.
	 */
	private int _portraitPages = -1;
	private int _landscapePages = -1;
	private LayoutType _portraitLayoutPolicy;
	private LayoutType _landscapeLayoutPolicy;
	private boolean _isPortraitSmoothscrolling;
	private boolean _isLandscapeSmoothscrolling;
	private TargetDimension _targetDimensions;

	/**
	 * Used when a row is loaded, so the object counts as already persisted.
	 */
	Article() {
		super();
	}

	/**
	 * Makes a new, unsaved article with a fresh local storage id and copies the descriptor through
	 * copyFrom.
	 */
	Article(ArticleDescriptor descriptor, Folio folio) {
		super(descriptor, folio);
	}

	public static Dao<Article, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Article.class);
		}
		return _dao;
	}

	@Override
	protected Dao<Article, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	public void postConstruct() {
		// Registers this instance in the DAO object cache under its local storage id, so database
		// lookups return this same object.
		addToCache(Article.class);
		super.postConstruct();
		_scrollPositionChangedSignal = _signalFactory.createSignal();
	}

	@Override
	protected boolean copyFrom(ArticleDescriptor d) {
		boolean changed = super.copyFrom(d);
		// Only non-null descriptor values overwrite. A null title keeps the old one and leaves
		// changed false; an equal title does the same.
		if (d.title != null && !d.title.equals(_title)) { _title = d.title; changed = true; }
		if (d.kicker != null && !d.kicker.equals(_kicker)) { _kicker = d.kicker; changed = true; }
		if (d.isAdvertisement != null && d.isAdvertisement != _isAdvertisement) { _isAdvertisement = d.isAdvertisement; changed = true; }
		if (d.hideFromToc != null && d.hideFromToc != _hideFromToc) { _hideFromToc = d.hideFromToc; changed = true; }
		if (d.tocThumbnail != null && !d.tocThumbnail.equals(_tocThumbnail)) { _tocThumbnail = d.tocThumbnail; changed = true; }
		return changed;
	}

	/** The part's descriptor with the article's own fields, so that a replacement keeps them. */
	@Override
	public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean withInstallation) {
		// The superclass takes and releases its own read lock first, so the base fields and these
		// fields are read under two separate holds.
		ArticleInstallationDescriptor d = super.createArticleInstallationDescriptor(withInstallation);
		_readLock.lock();
		try {
			d.title = _title;
			d.kicker = _kicker;
			d.isAdvertisement = _isAdvertisement;
			d.hideFromToc = _hideFromToc;
			d.tocThumbnail = _tocThumbnail;
		} finally {
			_readLock.unlock();
		}
		return d;
	}

	/**
	 * Installs the pages read from the article's manifest and tells the listeners.
	 */
	public void setArticleManifest(ModificationKey key, ArticleDescriptor manifest) {
		// Throws IllegalArgumentException unless the key belongs to this part, its Section or its
		// Folio.
		checkKey(key);
		_writeLock.lock();
		try {
			_portraitTiles = manifest.portraitTiles;
			_landscapeTiles = manifest.landscapeTiles;
			// Missing counts become -1 and missing booleans become false, so the fields always
			// hold a defined value.
			_portraitPages = safeAssign(manifest.portraitPages);
			_landscapePages = safeAssign(manifest.landscapePages);
			_portraitLayoutPolicy = manifest.portraitLayoutPolicy;
			_landscapeLayoutPolicy = manifest.landscapeLayoutPolicy;
			_isPortraitSmoothscrolling = safeAssign(manifest.isPortraitSmoothscrolling);
			_isLandscapeSmoothscrolling = safeAssign(manifest.isLandscapeSmoothscrolling);
			_targetDimensions = manifest.targetDimensions;
			_isArticleManifestLoaded = true;
		} finally {
			_writeLock.unlock();
		}
		// Sent after the lock is released, and it reports false to true even when an earlier
		// manifest was already loaded.
		dispatch(PropertyChange.createList(this, IS_ARTICLE_MANIFEST_LOADED, false, true));
	}

	public int getIndex() {
		_readLock.lock();
		try {
			return _index;
		} finally {
			_readLock.unlock();
		}
	}

	public String getTitle() {
		_readLock.lock();
		try {
			return _title;
		} finally {
			_readLock.unlock();
		}
	}

	public String getKicker() {
		_readLock.lock();
		try {
			return _kicker;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isAdvertisement() {
		_readLock.lock();
		try {
			return _isAdvertisement;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean hideFromToc() {
		_readLock.lock();
		try {
			return _hideFromToc;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * The table of contents image, a file in the article's folder; null if there is none.
	 */
	public Uri getTocThumbnail() {
		// For example, a root folder "a1" with thumbnail "toc.png" gives a file URI for
		// "a1/toc.png". The root may be derived from the Folio's root.
		String thumbnail = _tocThumbnail;
		File root = getRoot();
		return thumbnail == null || root == null ? null : Uri.fromFile(new File(root, thumbnail));
	}

	public ScrollPosition getScrollPosition() {
		_readLock.lock();
		try {
			return _scrollPosition;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Same contract as Folio.setScrollPosition: dispatches when forced or when the new position
	 * leaves the old index window.
	 */
	public void setScrollPosition(ScrollPosition newScrollPosition, Object source, boolean forceDispatch) {
		boolean willDispatch = forceDispatch;
		ScrollPosition oldScrollPosition;
		_writeLock.lock();
		try {
			oldScrollPosition = _scrollPosition;
			// Equal positions change nothing and only signal when forced, in which case old and
			// new are the same.
			if (!_scrollPosition.equals(newScrollPosition)) {
				if (!forceDispatch) {
					// Not forced: a move that stays inside the old index window is stored and
					// marked dirty, but no signal is sent.
					willDispatch = !_scrollPosition.equalsIntervalIndexWindow(newScrollPosition);
				}
				_scrollPosition = newScrollPosition;
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
		if (willDispatch) {
			// Dispatched outside the lock, so listeners can call the getters without blocking.
			_scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<>(oldScrollPosition, newScrollPosition, source));
		}
	}

	public SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
		return _scrollPositionChangedSignal;
	}

	public boolean isArticleManifestLoaded() {
		_readLock.lock();
		try {
			return _isArticleManifestLoaded;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Null until the manifest is loaded, or when the article has no portrait pages.
	 */
	public List<Tile> getPortraitTiles() {
		_readLock.lock();
		try {
			return _portraitTiles;
		} finally {
			_readLock.unlock();
		}
	}

	public List<Tile> getLandscapeTiles() {
		_readLock.lock();
		try {
			return _landscapeTiles;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * -1 when the manifest gives no page count.
	 */
	public int getPortraitPages() {
		_readLock.lock();
		try {
			return _portraitPages;
		} finally {
			_readLock.unlock();
		}
	}

	public int getLandscapePages() {
		_readLock.lock();
		try {
			return _landscapePages;
		} finally {
			_readLock.unlock();
		}
	}

	public LayoutType getPortraitLayoutPolicy() {
		_readLock.lock();
		try {
			return _portraitLayoutPolicy;
		} finally {
			_readLock.unlock();
		}
	}

	public LayoutType getLandscapeLayoutPolicy() {
		_readLock.lock();
		try {
			return _landscapeLayoutPolicy;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * False until the manifest is loaded, and also when the manifest leaves the flag out.
	 */
	public boolean isPortraitSmoothscrolling() {
		_readLock.lock();
		try {
			return _isPortraitSmoothscrolling;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isLandscapeSmoothscrolling() {
		_readLock.lock();
		try {
			return _isLandscapeSmoothscrolling;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Null until setArticleManifest runs, and also when the manifest has no target dimensions.
	 */
	public TargetDimension getTargetDimensions() {
		_readLock.lock();
		try {
			return _targetDimensions;
		} finally {
			_readLock.unlock();
		}
	}
}
