package ch.lorleto.cr7_01.model;

import ch.lorleto.cr7_01.model.vo.ArticleDescriptor;
import ch.lorleto.cr7_01.persistence.PersistenceManager;
import ch.lorleto.cr7_01.utils.ModificationKey;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;

import javax.inject.Inject;

/**
 * A part of a Folio that is not an article: the shared resources folder ("HTMLResources").
 */
@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart> {

	@Inject static PersistenceManager _persistenceManager;
	static Dao<OtherFolioPart, String> _dao = null;

	OtherFolioPart() {
		super();
	}

	OtherFolioPart(ArticleDescriptor descriptor, Folio folio) {
		super(descriptor, folio);
	}

	public static Dao<OtherFolioPart, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(OtherFolioPart.class);
		}
		return _dao;
	}

	@Override
	protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	public void postConstruct() {
		addToCache(OtherFolioPart.class);
		super.postConstruct();
	}

	/**
	 * Moves the part to another folder (its folder is renamed while an update replaces it).
	 */
	public void setRoot(ModificationKey key, File root) {
		checkKey(key);
		_writeLock.lock();
		try {
			_root = root;
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
	}
}
