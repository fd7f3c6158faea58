package ch.lorleto.cr7_01.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manages Persistence of the Application based on ORMLite. Creates and stores
 * the Database
 * 
 */
@Singleton
public class PersistenceManager {

	@Inject
	ApplicationOpenHelper _helper;

	@Inject
	ModelObjectCache _modelObjectCache;

	@Inject
	public PersistenceManager() {
		// Do not create instances directly. Use Dagger dependency injection
	}

	/**
	 * Creates a DAO for the passed class type and creates the table if not
	 * existent
	 * 
	 * @param clazz
	 *            the class object type to create a DAO
	 * @param idClass
	 *            the class of the id type
	 * @return the DAO object
	 * @throws SQLException
	 *             if there is a problem during access of the Database
	 */
	@SuppressWarnings("unchecked")
	public <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> idClass) throws SQLException {
		// obtain the Connection
		ConnectionSource connectionSource = _helper.getConnectionSource();

		// Create table
		TableUtils.createTableIfNotExists(connectionSource, clazz);

		// Create the dao
		Dao<T, ID> _dao = (Dao<T, ID>) DaoManager.createDao(connectionSource, clazz);

		// All DAOs share the one ModelObjectCache. An object with a given class and id is then the
		// same instance through every DAO, and loaded objects are injected and post-constructed on
		// put.
		_dao.setObjectCache(_modelObjectCache);

		// Return the dao
		return _dao;
	}

	/**
	 * Shortcut for entities whose id is a String.
	 */
	public <T> Dao<T, String> createDao(Class<T> clazz) throws SQLException {
		return createDao(clazz, String.class);
	}

}
