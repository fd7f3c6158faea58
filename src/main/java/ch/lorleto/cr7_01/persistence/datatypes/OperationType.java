/*
 * ORMLite persister that stores an Operation field as the operation's id string. On read it
 * resolves the id by trying the DAOs of folio downloads, folio updates, section downloads and
 * section updates in that order. The first DAO that finds the id supplies the result, and if none
 * finds it the field reads as null.
 */
package ch.lorleto.cr7_01.persistence.datatypes;

import ch.lorleto.cr7_01.library.operation.FolioDownload;
import ch.lorleto.cr7_01.library.operation.FolioUpdate;
import ch.lorleto.cr7_01.library.operation.SectionDownload;
import ch.lorleto.cr7_01.library.operation.SectionUpdate;
import ch.lorleto.cr7_01.utils.operation.Operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.lang.reflect.Field;
import java.sql.SQLException;

/**
 * Stores a field of type Operation as the operation's id and reads it back from the tables of the
 * persisted operations (folio and section downloads and updates).
 */
public class OperationType extends StringType {

	private static final OperationType _singleton = new OperationType();

	public static OperationType getSingleton() {
		return _singleton;
	}

	protected OperationType() {
		super(SqlType.STRING, new Class<?>[0]);
	}

	@Override
	public boolean isValidForField(Field field) {
		// Accepts any field whose declared type is Operation or a subtype.
		return Operation.class.isAssignableFrom(field.getType());
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object operation) {
		return ((Operation<?>) operation).getId();
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object id, int columnPos) throws SQLException {
		// The order only matters when two tables hold the same id, and then the earlier DAO's row
		// is returned.
		for (Dao<? extends Operation<?>, String> dao : new Dao[] {FolioDownload.getDao(), FolioUpdate.getDao(),
				SectionDownload.getDao(), SectionUpdate.getDao()}) {
			Operation<?> operation = dao.queryForId((String) id);
			if (operation != null) {
				return operation;
			}
		}
		return null;
	}
}
