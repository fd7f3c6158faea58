/*
 * Creates the cache table the first time the database file is opened. On a version change it drops
 * the table and creates it again, so stored rows do not survive an upgrade.
 */
package ch.lorleto.cr7_01.persistentcache.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Class that creates and helps to manage the persistent cache database.
 */
public class PersistentCacheDatabaseTable extends SQLiteOpenHelper {
	public static final String TABLE_PERSISTENTCACHE	= "PersistenceCache";
	public static final String COLUMN_ID				= "_id";
	public static final String COLUMN_PATH				= "path";
	/**
	 * Holds the string the data source passes in, and the oldest-first queries sort on it, so the
	 * values must order by time under SQLite comparison.
	 */
	public static final String COLUMN_TIME				= "time";

	private static final String DATABASE_NAME			= "PersistenceCache.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which empties the
	 * table.
	 */
	private static final int	DATABASE_VERSION		= 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE	= "create table "
													+ TABLE_PERSISTENTCACHE + "("
													+ COLUMN_ID + " integer primary key autoincrement, "
													+ COLUMN_PATH + " text not null, "
													+ COLUMN_TIME + " datetime"
													+ ");";

	public PersistentCacheDatabaseTable(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PERSISTENTCACHE);
		onCreate(db);
	}
}
