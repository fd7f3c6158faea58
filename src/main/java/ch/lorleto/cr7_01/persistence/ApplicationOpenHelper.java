/*
 * SQLite open helper for the app database, built on ORMLite with a raw config resource. Its
 * constructor registers the custom data persisters, and schema upgrades are handed to
 * UpgradeHelper. onCreate creates no tables.
 */
package ch.lorleto.cr7_01.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.persistence.datatypes.FolioPartType;
import ch.lorleto.cr7_01.persistence.datatypes.OperationType;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Counts constructions across the process, so that a second construction fails.
	 */
	private static final AtomicInteger _instanceCount = new AtomicInteger(0);
	private static final String DATABASE_NAME = "ch.lorleto.cr7_01.db";
	private static final int DATABASE_VERSION = 2;

	@Inject
	UpgradeHelper _upgradeHelper;

	@Inject
	public ApplicationOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);

		// A second construction raises the count to 2, which is undone before throwing, so the
		// count stays at 1 for the first instance.
		if (_instanceCount.incrementAndGet() != 1) {
			_instanceCount.decrementAndGet();
			throw new IllegalStateException("Only one instance of " + ApplicationOpenHelper.class.getSimpleName() + " should exist. Use Dagger Injection!");
		}

		// register custom persisters
		DataPersisterManager.registerDataPersisters(FolioPartType.getSingleton());
		DataPersisterManager.registerDataPersisters(OperationType.getSingleton());
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// Nothing to do
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Runs when the stored version is below DATABASE_VERSION (2). It relies on _upgradeHelper
		// having been injected before the database is first opened.
		_upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
	}

}
