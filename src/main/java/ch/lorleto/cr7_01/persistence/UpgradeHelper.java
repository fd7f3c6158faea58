package ch.lorleto.cr7_01.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Upgrades the database from an older schema. Tables are created on demand from the current
 * classes (PersistenceManager.createDao), so the old tables are dropped: the library is read again
 * from the distribution server.
 */
public class UpgradeHelper {

	@Inject
	public UpgradeHelper() {
	}

	public void upgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
		DpsLog.i(DpsLogCategory.DATABASE, "Upgrading the database from version %d to %d", oldVersion, newVersion);
		List<String> tables = new ArrayList<>();
		Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null);
		try {
			while (cursor.moveToNext()) {
				tables.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		for (String table : tables) {
			database.execSQL("DROP TABLE IF EXISTS \"" + table.replace("\"", "\"\"") + "\"");
		}
	}
}
