/*
 * Holds one cache row: a fixed id and article path, plus a last access time that can be changed
 * and then written back with PersistentCacheDataSource.updateEntry.
 */
package ch.lorleto.cr7_01.persistentcache.database;

/**
 * Class that holds the path of a persistent cache entry and the last access time.
 */
public class PersistentCacheDatabaseEntry {
	/**
	 * Id value for an entry that has no database row yet; isNew() tests for it.
	 */
	public static final long				NEW_DATABASEENTRY	= -1;

	private final long		_id;
	private final String	_articlePath;
	private String			_lastAccessTime		= null;

	public PersistentCacheDatabaseEntry(long aId, String aArticlePath, String aLastAccessTime)
	{
		_id = aId;
		_articlePath = aArticlePath;
		_lastAccessTime = aLastAccessTime;
	}

	public boolean isNew() {
		return _id == NEW_DATABASEENTRY;
	}

	public long getId() {
		return _id;
	}

	public String getArticlePath() {
		return _articlePath;
	}

	public String getLastAccessTime() {
		return _lastAccessTime;
	}

	public void setLastAccessTime(String aLastAccessTime) {
		_lastAccessTime = aLastAccessTime;
	}
}
