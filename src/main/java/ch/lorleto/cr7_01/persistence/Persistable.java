/*
 * Objects that store or remove themselves, failing with SQLException.
 */
package ch.lorleto.cr7_01.persistence;

import java.sql.SQLException;

public interface Persistable {

	public void persist() throws SQLException;

	public void unpersist() throws SQLException;
}
