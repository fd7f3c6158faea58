/*
 * Stores cache entries, each a path plus a last-use time string, in the SQLite table that
 * PersistentCacheDatabaseTable defines, and maps its rows to PersistentCacheDatabaseEntry objects.
 * open() must be called before any other method, because every query uses the database handle it
 * stores, and close() releases that handle through the helper. Entries are added, updated and
 * removed by id. The path queries match substrings with LIKE, and two of them return rows oldest
 * first so callers can choose entries to clean up.
 */
package ch.lorleto.cr7_01.persistentcache.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that provides a datasource layer to query the sqlite database. The database contains the file location and the
 * last usage time for later cleanup.
 */
public class PersistentCacheDataSource {

	// Database fields
	private SQLiteDatabase _database;
	/**
	 * Creates or opens the database file; it belongs to this instance and is closed in close().
	 */
	private PersistentCacheDatabaseTable _dbHelper;
	/**
	 * The order of these columns fixes the cursor indexes that cursorToEntry reads: 0 is the id, 1
	 * the path and 2 the time.
	 */
	private String[] _allColumns = { PersistentCacheDatabaseTable.COLUMN_ID, PersistentCacheDatabaseTable.COLUMN_PATH,
			PersistentCacheDatabaseTable.COLUMN_TIME };

	public PersistentCacheDataSource(Context context) {
		_dbHelper = new PersistentCacheDatabaseTable(context);
	}

	public void open() {
		_database = _dbHelper.getWritableDatabase();
	}

	public void close() {
		_dbHelper.close();
	}

	/**
	 * Inserts a row and returns an entry built from the arguments and the new row id.
	 * SQLiteDatabase.insert returns -1 when the insert fails, so a failed add yields an entry
	 * whose isNew() is true.
	 */
	public PersistentCacheDatabaseEntry addEntry(String directory, String timestamp) {
		ContentValues values = new ContentValues();
		values.put(PersistentCacheDatabaseTable.COLUMN_TIME, timestamp);
		values.put(PersistentCacheDatabaseTable.COLUMN_PATH, directory);
		long insertId = _database.insert(PersistentCacheDatabaseTable.TABLE_PERSISTENTCACHE, null, values);

		String[] whereArgs = { String.valueOf(insertId) };
		Cursor cursor =
				_database.query(PersistentCacheDatabaseTable.TABLE_PERSISTENTCACHE, _allColumns,
						PersistentCacheDatabaseTable.COLUMN_ID + "=?", whereArgs, null, null, null);
		cursor.moveToFirst();
		cursor.close();

		return new PersistentCacheDatabaseEntry(insertId, directory, timestamp);
	}

	/**
	 * Deletes the row with the entry's id; an id that has no row, such as NEW_DATABASEENTRY,
	 * deletes nothing.
	 */
	public void removeEntry(PersistentCacheDatabaseEntry entry) {
		String[] whereArgs = { String.valueOf(entry.getId()) };
		_database.delete(PersistentCacheDatabaseTable.TABLE_PERSISTENTCACHE, PersistentCacheDatabaseTable.COLUMN_ID
				+ "=?", whereArgs);
	}

	/**
	 * A null where clause deletes every row in the table.
	 */
	public void removeAllEntries() {
		_database.delete(PersistentCacheDatabaseTable.TABLE_PERSISTENTCACHE, null, null);
	}

	/**
	 * Unlike the path queries, this returns an empty list rather than null when the table has no
	 * rows.
	 */
	public List<PersistentCacheDatabaseEntry> getAllEntries() {
		List<PersistentCacheDatabaseEntry> entries = new ArrayList<PersistentCacheDatabaseEntry>();

		Cursor cursor =
				_database.query(PersistentCacheDatabaseTable.TABLE_PERSISTENTCACHE, _allColumns, null, null, null, null,
						null);

		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			PersistentCacheDatabaseEntry entry = cursorToEntry(cursor);
			DpsLog.d(DpsLogCategory.PERSISTENTCACHE, "%d %s %s", entry.getId(), entry.getLastAccessTime(),
					entry.getArticlePath());
			entries.add(entry);
			cursor.moveToNext();
		}
		cursor.close();

		return entries;
	}

	/**
	 * Returns up to aMaximumCount rows whose path does not contain aPath, oldest time first. For
	 * example, with a count of 2 and rows at times 3, 1 and 2, the rows at 1 and 2 come back. A
	 * negative count never reaches zero in the loop, so every matching row is returned. A count of
	 * 0, or no matching row, gives null.
	 */
	public ArrayList<PersistentCacheDatabaseEntry> getOldestEntriesExclusive(int aMaximumCount, String aPath) {
		String whereClause =
				PersistentCacheDatabaseTable.COLUMN_PATH + " NOT LIKE ?";

		// Wrapping the argument in % makes LIKE a substring test; a % or _ inside aPath also acts
		// as a wildcard.
		String[] whereArgs = { "%" + aPath + "%" };

		Cursor cursor =
				_database.query(PersistentCacheDatabaseTable.TABLE_PERSISTENTCACHE, _allColumns, whereClause,
						whereArgs, null, null,
						PersistentCacheDatabaseTable.COLUMN_TIME + " ASC");

		cursor.moveToFirst();
		ArrayList<PersistentCacheDatabaseEntry> entries = null;

		while (!cursor.isAfterLast() && aMaximumCount != 0) {
			if (entries == null)
				entries = new ArrayList<PersistentCacheDatabaseEntry>();
			PersistentCacheDatabaseEntry entry = cursorToEntry(cursor);
			DpsLog.d(DpsLogCategory.PERSISTENTCACHE, "%d %s %s", entry.getId(), entry.getLastAccessTime(),
					entry.getArticlePath());
			entries.add(entry);
			cursor.moveToNext();
			--aMaximumCount;
		}
		cursor.close();

		return entries;
	}

	/**
	 * Same as getOldestEntriesExclusive, but it keeps only rows whose path contains aPath; the
	 * count and null-result rules are the same.
	 */
	public ArrayList<PersistentCacheDatabaseEntry> getOldestEntriesInclusive(int aMaximumCount, String aPath) {
		String whereClause =
				PersistentCacheDatabaseTable.COLUMN_PATH + " LIKE ?";

		String[] whereArgs = { "%" + aPath + "%" };

		Cursor cursor =
				_database.query(PersistentCacheDatabaseTable.TABLE_PERSISTENTCACHE, _allColumns, whereClause,
						whereArgs, null, null,
						PersistentCacheDatabaseTable.COLUMN_TIME + " ASC");

		cursor.moveToFirst();
		ArrayList<PersistentCacheDatabaseEntry> entries = null;

		while (!cursor.isAfterLast() && aMaximumCount != 0) {
			if (entries == null)
				entries = new ArrayList<PersistentCacheDatabaseEntry>();
			PersistentCacheDatabaseEntry entry = cursorToEntry(cursor);
			DpsLog.d(DpsLogCategory.PERSISTENTCACHE, "%d %s %s", entry.getId(), entry.getLastAccessTime(),
					entry.getArticlePath());
			entries.add(entry);
			cursor.moveToNext();
			--aMaximumCount;
		}
		cursor.close();

		return entries;
	}

	/**
	 * Returns every row whose path contains aPath, in no set order, or null when no row matches.
	 */
	public ArrayList<PersistentCacheDatabaseEntry> searchEntries(String aPath) {
		String whereClause =
				PersistentCacheDatabaseTable.COLUMN_PATH + " LIKE ?";

		String[] whereArgs = { "%" + aPath + "%" };

		Cursor cursor =
				_database.query(PersistentCacheDatabaseTable.TABLE_PERSISTENTCACHE, _allColumns, whereClause,
						whereArgs, null, null, null);

		cursor.moveToFirst();
		ArrayList<PersistentCacheDatabaseEntry> entries = null;
		while (!cursor.isAfterLast()) {
			if (entries == null) {
				entries = new ArrayList<PersistentCacheDatabaseEntry>();
			}

			PersistentCacheDatabaseEntry entry = cursorToEntry(cursor);

			DpsLog.d(DpsLogCategory.PERSISTENTCACHE, "PersistentCacheDataSouce.searchEntries found: %d %s %s",
					entry.getId(), entry.getLastAccessTime(), entry.getArticlePath());
			entries.add(entry);

			cursor.moveToNext();
		}

		cursor.close();

		return entries;
	}

	/**
	 * Writes the entry's path and time to the row with its id. Returns the number of rows changed:
	 * 1 for a stored entry, 0 if its id has no row.
	 */
	public int updateEntry(PersistentCacheDatabaseEntry aEntry) {

		ContentValues values = new ContentValues();
		values.put(PersistentCacheDatabaseTable.COLUMN_PATH, aEntry.getArticlePath());
		values.put(PersistentCacheDatabaseTable.COLUMN_TIME, aEntry.getLastAccessTime());

		String[] whereArgs = { String.valueOf(aEntry.getId()) };

		return _database.update(PersistentCacheDatabaseTable.TABLE_PERSISTENTCACHE, values,
				PersistentCacheDatabaseTable.COLUMN_ID + " =?", whereArgs);
	}

	/**
	 * Reads by fixed index, so it relies on the column order in _allColumns.
	 */
	private PersistentCacheDatabaseEntry cursorToEntry(Cursor cursor) {
		return new PersistentCacheDatabaseEntry(cursor.getLong(0), cursor.getString(1), cursor.getString(2));
	}
}
