package ch.lorleto.cr7_01.library.operation;

import java.sql.SQLException;

/**
 * Looks an object up by the id it was persisted under (see PersistenceUtils).
 */
public interface Queryable<T> {
	T queryForId(String id) throws SQLException;
}
