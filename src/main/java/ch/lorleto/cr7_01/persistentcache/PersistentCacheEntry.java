/*
 * Describes one cached file: its folio, parent directory, file path, content type and the database
 * row that tracks its article. It also carries a cached flag, which is probed from disk once at
 * construction and afterwards changes only through setCached.
 */
package ch.lorleto.cr7_01.persistentcache;

import ch.lorleto.cr7_01.content.LoadPriority;
import ch.lorleto.cr7_01.persistentcache.database.PersistentCacheDatabaseEntry;
import ch.lorleto.cr7_01.utils.FileUtils;

import java.io.File;

public class PersistentCacheEntry {
	
	private boolean _cached = false;
	
	private final FileUtils _fileUtils;
	
	private final String _folioName;
	private final String _fileParentDirPath;
	private final String _filePath;
	private final LoadPriority.ContentType _type;
	private final PersistentCacheDatabaseEntry _databaseEntry;
	
	public PersistentCacheEntry(final FileUtils fileUtils, final String folioName, final String fileParentDirPath, final String filepath, final LoadPriority.ContentType type,
                                final PersistentCacheDatabaseEntry databaseEntry) {
		super();
		_fileUtils = fileUtils;
		_folioName = folioName;
		_fileParentDirPath = fileParentDirPath;
		_filePath = filepath;
		_type = type;
		_databaseEntry = databaseEntry;
		
		// check whether file does already exist
		final File file = _fileUtils.createFile(_filePath);
		// Counts as cached only for a readable regular file holding at least one byte; a missing
		// file, a directory or an empty leftover all start as not cached.
		_cached = file.isFile() && file.canRead() && file.length() > 0;
	}
	
	public String getFolioName() {
		return _folioName;
	}

	public String getFileParentDirPath() {
		return _fileParentDirPath;
	}
	
	public String getFilePath() {
		return _filePath;
	}
	
	public LoadPriority.ContentType getContentType() {
		return _type;
	}
	
	public PersistentCacheDatabaseEntry getDatabaseEntry() {
		return _databaseEntry;
	}
	
	public boolean getCached() {
		return _cached;
	}
	
	public void setCached(final boolean cached) {
		_cached = cached;
	}
}
