/*
 * ORMLite persister that writes a FolioPart field as the part's local storage id string and, on
 * read, looks the part up again through FolioPart.queryForId. getSingleton returns the one shared
 * instance.
 */
package ch.lorleto.cr7_01.persistence.datatypes;

import ch.lorleto.cr7_01.model.FolioPart;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.lang.reflect.Field;
import java.sql.SQLException;

/**
 * Stores a field of type FolioPart as the part's local storage id and reads it back as that part.
 */
public class FolioPartType extends StringType {

	private static final FolioPartType _singleton = new FolioPartType();

	public static FolioPartType getSingleton() {
		return _singleton;
	}

	protected FolioPartType() {
		// No classes are associated by type; isValidForField accepts any field whose type is
		// FolioPart or a subtype.
		super(SqlType.STRING, new Class<?>[0]);
	}

	@Override
	public boolean isValidForField(Field field) {
		return FolioPart.class.isAssignableFrom(field.getType());
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object part) {
		return ((FolioPart<?>) part).getLocalStorageId();
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object id, int columnPos) throws SQLException {
		return FolioPart.queryForId((String) id);
	}
}
