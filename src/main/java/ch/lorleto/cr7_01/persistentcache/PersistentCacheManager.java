/*
 * Manages an on-disk image cache under the app's external cache directory, with a database
 * recording each article path and its last access time. Callers first obtain an entry for an
 * asset, then create read or write tasks for it. The tasks run on a scheduler and report back
 * through the on...Done methods, which refresh the access time, remember the last viewed folio and
 * update a running byte count. When that count nears the limit or free space runs low, purge
 * deletes the articles of the oldest database rows through an asynchronous purge task. All public
 * methods except releaseResources synchronize on the manager, so completion callbacks from worker
 * threads serialize with requests.
 */
package ch.lorleto.cr7_01.persistentcache;

import android.content.Context;
import android.os.Environment;

import ch.lorleto.cr7_01.content.LoadPriority;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.PdfAsset;
import ch.lorleto.cr7_01.image.BitmapFactory;
import ch.lorleto.cr7_01.image.RefCountedBitmap;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.persistentcache.database.PersistentCacheDataSource;
import ch.lorleto.cr7_01.persistentcache.database.PersistentCacheDatabaseEntry;
import ch.lorleto.cr7_01.utils.FileUtils;

import com.google.common.util.concurrent.FutureCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistentCacheManager {
	private static final String DATE_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss";
    /**
     * 512 MiB, i.e. 536,870,912 bytes; held as a double so the ratio in updateCacheSize divides in
     * floating point.
     */
    private final double MAX_CACHESIZE = 1024*1024*512;
	/**
	 * Number of oldest rows requested from the database for one purge round.
	 */
	private final int PURGE_ENTRY_SIZE = 8;
    /**
     * Purge starts at 90% of MAX_CACHESIZE used (about 483,183,821 bytes) or when free space drops
     * to 10% of it (53,687,091.2 bytes) or less.
     */
    private final double PURGE_CACHESIZE_THRESHOLD = 0.9;
	
	/**
	 * Runtime switch set by enable; isEnabled combines it with _persistentStorageAvailable.
	 */
	private final AtomicBoolean _enabled = new AtomicBoolean(true);

	/**
	 * Set while a purge round is in flight so further triggers start no second round; it is
	 * cleared by the purge task callbacks or by the wipe branch.
	 */
	private final AtomicBoolean _purging = new AtomicBoolean(false);
	/**
	 * Tracks whether _datasource is open, so that through getAndSet each open is matched by at
	 * most one close and the reverse.
	 */
	private final AtomicBoolean _isDBOpened = new AtomicBoolean(false);
	/**
	 * In-flight tasks, added on creation and removed in the matching on...Done callback.
	 */
	private final ArrayList<PersistentCacheReadTask> _readTasks = new ArrayList<PersistentCacheReadTask>();
	private final ArrayList<PersistentCacheWriteTask> _writeTasks = new ArrayList<PersistentCacheWriteTask>();
	private final ArrayList<PersistentCachePurgeTask> _purgeTasks = new ArrayList<PersistentCachePurgeTask>();

    /**
     * Folio of the most recent successful read or write; purge first tries to spare its rows.
     */
    private String _lastViewedFolioName = null;
    private boolean _persistentStorageAvailable = true;

    /**
     * Byte total of the cached folder; -1 means unknown, and the next updateCacheSize then
     * measures the directory instead of adding.
     */
    private long _currentCacheSize = -1; // currently used by all article cache contents

	@Inject
    PersistentCacheUtils _persistentCacheUtils;
    @Inject
	FileUtils _fileUtils;
	@Inject
	BitmapFactory _bitmapFactory;
	@Inject
	PersistentCacheTaskFactory _persistentCacheTaskFactory;
	
	// cache params
	private final String _cacheRootDir;
	
	/**
	 * Null when persistent storage is unavailable; in that case isEnabled is false and the create
	 * methods return null.
	 */
	private final PersistentCacheDataSource _datasource;
	
	@Inject
	public PersistentCacheManager(final Context context) {
        // Persistence is on only with a non-null external cache dir and mounted external storage;
        // otherwise root dir and data source stay null and isEnabled is false for the manager's
        // lifetime.
        final File cacheRootDir = context.getExternalCacheDir();
        if(cacheRootDir != null && checkExternalStorage()) {
            _cacheRootDir = cacheRootDir.getAbsolutePath();
            _datasource = new PersistentCacheDataSource(context);
            // Setting the flag right after opening keeps initializeResources from opening the
            // source a second time.
            _datasource.open();
            _isDBOpened.set(true);
        }
        else{
            _persistentStorageAvailable = false;
            _cacheRootDir = null;
            _datasource = null;
        }
	}
	
	public synchronized void enable(final boolean enable) {

        // getAndSet returns the old value, so the cleanup below runs only on a true-to-false
        // switch; false-to-true just flips the flag, and without persistent storage the flag is
        // not touched at all.
        if (_persistentStorageAvailable && _enabled.getAndSet(enable)) {
			// pretend this is our first run
			if(!enable) {
				// Disabling wipes the cached folder and every database row and resets the size to
				// unknown, so a later re-enable starts from an empty cache.
				final String cachedFolderPath = _persistentCacheUtils.assembleCachedFolderPath(_cacheRootDir);
				
				final File folder = _fileUtils.createFile(cachedFolderPath);
				if (folder.exists()) {
					_fileUtils.recursiveDelete(folder, null);
				}

				// Rows are removed only while the database is open, so not after releaseResources.
				if(_isDBOpened.get()){
					_datasource.removeAllEntries();
				}
				_currentCacheSize = -1;
			}
		}
	}
	
	public synchronized boolean isEnabled() {
		return _persistentStorageAvailable && _enabled.get();
	}
	
	public synchronized void initializeResources(){
		// Reopens the database after releaseResources; the getAndSet keeps a second call from
		// reopening a source that is already open.
		if(_datasource != null && !_isDBOpened.getAndSet(true)){
			_datasource.open();
		}
	}

	public synchronized PersistentCacheEntry createPersistentCacheEntry(final PdfAsset asset, final LoadPriority.ContentType contentTypePriority){
		
		PersistentCacheEntry entry = null;
		
		if(!isEnabled()){
			return entry;
		}

		// parseUri supplies the FolioName, ArticleName and FileName parts; the joined articlePath,
		// e.g. "folioA/article3", keys one database row shared by every file of that article.
		final Map<String, String> uriComponents = _persistentCacheUtils.parseUri(asset.uri, contentTypePriority);
        final String articlePath = new String(uriComponents.get("FolioName") + "/" + uriComponents.get("ArticleName"));
        // get the DB entry that is associated with this articlePath, hence the actual file path that is in the persistent cache
        // otherwise, create a new one
        final PersistentCacheDatabaseEntry persistentCacheDatabaseEntry;
		ArrayList<PersistentCacheDatabaseEntry> entryFromDB;
        // searchEntries yields null when nothing matches, so the first request for an article
        // inserts a row stamped with the current time. The fixed-width yyyy-MM-dd HH:mm:ss string
        // in Locale.US sorts as text in time order.
        entryFromDB = _datasource.searchEntries(articlePath);
        if(entryFromDB == null){
            final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_STRING, Locale.US);
            final String time = dateFormat.format(new Date());
            persistentCacheDatabaseEntry = _datasource.addEntry(articlePath, time);
        } else {
			// A list size other than one is only logged; the first row is used either way.
			if(entryFromDB.size() != 1){
				DpsLog.e(DpsLogCategory.PERSISTENTCACHE, "PersistentCacheManager.createPersistentCacheEntry multiple entries found in DB");
			}
			persistentCacheDatabaseEntry = entryFromDB.get(0);
        }

        // create the parent dir path of the file
        final String cachedArticlePath = _persistentCacheUtils.assembleCachedFileParentDirPath(contentTypePriority, _cacheRootDir, articlePath);

		// create the path of the file itself
        final String cachedFilePath = _persistentCacheUtils.assembleCachedFilePath(contentTypePriority, _cacheRootDir,
				articlePath, uriComponents.get("FileName"), asset.pageIndex);

        // now create the associated entry for persistent cache with all necessary information
        entry = new PersistentCacheEntry(_fileUtils,
                uriComponents.get("FolioName"),
                cachedArticlePath,
                cachedFilePath,
                contentTypePriority,
                persistentCacheDatabaseEntry);

		// Paths derive from content type, article path, file name and page index, so several
		// entries can share one database row; the entry reports cached only if its file already
		// exists on disk with content.
		return entry;
	}
	
	public synchronized PersistentCacheReadTask createReadTask(final PersistentCacheEntry entry) {
		if(!isEnabled()){
			return null;
		}

		// The task is registered before returning so onReadTaskDone can remove it; the caller
		// still has to start it with readAsync.
		final PersistentCacheReadTask readTask = _persistentCacheTaskFactory.newReadTask(this, entry);
		_readTasks.add(readTask);
		DpsLog.v(DpsLogCategory.PERSISTENTCACHE, "PersistentCacheManager.createReadTask: %d", _readTasks.size());
		return readTask;
	}
	
	public synchronized PersistentCacheWriteTask createWriteTask(final RefCountedBitmap bitmap, final PersistentCacheEntry entry) {
        if(!isEnabled()){
            return null;
        }

        // Registered the same way; onWriteTaskDone removes it and feeds its result into the size
        // count.
        final PersistentCacheWriteTask writeTask = _persistentCacheTaskFactory.newWriteTask(this, bitmap, entry);
		_writeTasks.add(writeTask);
        DpsLog.v(DpsLogCategory.PERSISTENTCACHE, "PersistentCacheManager.createWriteTask: %d", _writeTasks.size());
		return writeTask;
	}

    public synchronized PersistentCachePurgeTask createPurgeFolioTask(final Folio folio) {
        if(!isEnabled() || folio == null){
            return null;
        }
        // The folio's local storage id is the only path to purge. The task is returned unstarted,
        // and once it finishes onPurgeTaskDone subtracts the freed bytes and drops any rows found
        // for that id.
        final ArrayList<String> folioToPurge = new ArrayList<String>();
        folioToPurge.add(folio.getLocalStorageId());
        final PersistentCachePurgeTask purgeTask = _persistentCacheTaskFactory.newPurgeTask(this, folioToPurge);
        _purgeTasks.add(purgeTask);
        return purgeTask;
    }

	public synchronized void onReadTaskDone(final PersistentCacheReadTask readTask, final boolean success) {
		// A successful read counts as an access: it sets the last viewed folio and refreshes the
		// row's access time.
		_readTasks.remove(readTask);
		if (success) {
			DpsLog.v(DpsLogCategory.PERSISTENTCACHE, "PersistentCacheManager.onReadTaskDone(%b): %d", success, _readTasks.size());
            updateLastViewedFolioName(readTask.persistentCacheEntry);
            updateDBEntry(readTask.persistentCacheEntry);
		} else {
			DpsLog.w(DpsLogCategory.PERSISTENTCACHE, "PersistentCacheManager.onReadTaskDone(%b): %d", success, _readTasks.size());
		}
	}
	
	public synchronized void onWriteTaskDone(final PersistentCacheWriteTask writeTask, final long result) {
		_writeTasks.remove(writeTask);
		// Only a positive result counts as a successful write, yet the size update after this
		// branch runs in every case, adding the result when the size is known.
		if (result > 0) {
			DpsLog.v(DpsLogCategory.PERSISTENTCACHE, "PersistentCacheManager.onWriteTaskDone(%d): %d", result, _writeTasks.size());
            updateLastViewedFolioName(writeTask.persistentCacheEntry);
            updateDBEntry(writeTask.persistentCacheEntry);
		} else {
			DpsLog.w(DpsLogCategory.PERSISTENTCACHE, "PersistentCacheManager.onWriteTaskDone(%d): %d", result, _writeTasks.size());
		}

		// update current PersistentCache size
		updateCacheSize(result);
	}

	public synchronized void onPurgeTaskDone(final PersistentCachePurgeTask purgeTask, final long result) {
        _purgeTasks.remove(purgeTask);
        // Subtracts the bytes the task reported freed, which is 0 after a failure or cancellation.
        _currentCacheSize -= result;

		final ArrayList<String> purgedArticles = purgeTask.getPurgedEntries();

		for(final String article : purgedArticles){
			// One article path can have several rows; null means none were recorded.
			final ArrayList<PersistentCacheDatabaseEntry> entryToPurge = _datasource.searchEntries(article);
			// no DB entries for this path
			if(entryToPurge == null){
				continue;
			}
			for(final PersistentCacheDatabaseEntry entry : entryToPurge){
				_datasource.removeEntry(entry);
			}
			entryToPurge.clear();
		}
		// getPurgedEntries returns the task's own list, so this also empties the task's entries.
		purgedArticles.clear();

		DpsLog.v(DpsLogCategory.PERSISTENTCACHE, "PersistentCacheManager.onPurgeTaskDone(%d) %d", result, _currentCacheSize);
    }

	public synchronized String getCacheRootDir() {
		return _cacheRootDir;
	}

    /**
     * Stamps the row with the current time in the same format used at insertion and writes it
     * back.
     */
    private void updateDBEntry(final PersistentCacheEntry entry){
        if(entry != null){
            final PersistentCacheDatabaseEntry databaseEntry = entry.getDatabaseEntry();
            final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_STRING, Locale.US);
            final String time = dateFormat.format(new Date());
            databaseEntry.setLastAccessTime(time);
            _datasource.updateEntry(databaseEntry);
        }
    }

	/**
	 * Not synchronized; the atomic getAndSet alone makes sure only one caller closes an open
	 * source.
	 */
	public void releaseResources(){
		if(_datasource != null && _isDBOpened.getAndSet(false)){
			_datasource.close();
		}
	}

    private void updateCacheSize(final long result) {

        // An unknown size (-1) is measured from the folder and result is not added; otherwise
        // result is added. Example: 470,000,000 known plus a 15,000,000-byte write gives
        // 485,000,000, and 485,000,000 / 536,870,912 ≈ 0.903 ≥ 0.9, so purge runs.
        if (_currentCacheSize == -1) {
			final String cachedFolderPath = _persistentCacheUtils.assembleCachedFolderPath(_cacheRootDir);
			_currentCacheSize = _fileUtils.getDirectorySize(new File(cachedFolderPath));
			DpsLog.v(DpsLogCategory.PERSISTENTCACHE, "PersistentCacheManager: total=%s, free=%s, current=%s",
					String.format("%s", _persistentCacheUtils.getTotalSpace(_cacheRootDir)),
					String.format("%s", _persistentCacheUtils.getFreeSpace(_cacheRootDir)),
					String.format("%s", _currentCacheSize));
		} else {
            _currentCacheSize += result;
            DpsLog.v(DpsLogCategory.PERSISTENTCACHE, "PersistentCacheManager: current=%s", String.format("%s", _currentCacheSize));
		}

		// Free space alone can also trigger purge: with 50,000,000 bytes free, below the
		// 53,687,091.2 mark, purge runs even when the cache itself is small.
		final double freeSpace = _persistentCacheUtils.getFreeSpace(_cacheRootDir);
        if(_currentCacheSize/MAX_CACHESIZE >= PURGE_CACHESIZE_THRESHOLD || freeSpace <= MAX_CACHESIZE * (1 - PURGE_CACHESIZE_THRESHOLD)){
            purge();
        }
    }

    // removes the oldest entries, preferring those outside the last viewed folio;
    // if no entries are found, the whole cache folder is deleted
	private synchronized void purge(){
		// Only the caller that flips _purging from false to true proceeds; others return at once
		// while a round is active.
		if(!_purging.getAndSet(true)){

			// Up to 8 oldest rows outside the last viewed folio; only a null result falls back to
			// the same query with that folio included.
			final ArrayList<PersistentCacheDatabaseEntry> entriesToRemove = _datasource.getOldestEntriesExclusive(PURGE_ENTRY_SIZE, _lastViewedFolioName);
			ArrayList<String> articlesToRemove = null;
			if(entriesToRemove != null) {
				articlesToRemove = new ArrayList<String>();
				for (PersistentCacheDatabaseEntry entry : entriesToRemove) {
					articlesToRemove.add(entry.getArticlePath());
				}
			} else {
				final ArrayList<PersistentCacheDatabaseEntry> oldestEntriesInclusive = _datasource.getOldestEntriesInclusive(PURGE_ENTRY_SIZE, _lastViewedFolioName);

                if(oldestEntriesInclusive != null) {
                    articlesToRemove = new ArrayList<String>();
                    for (PersistentCacheDatabaseEntry entry : oldestEntriesInclusive) {
                        articlesToRemove.add(entry.getArticlePath());
                    }
                }
            }

			// no old entries found: delete the whole cache folder
			if (articlesToRemove == null || articlesToRemove.size() == 0) {
				// Reached when both queries give null or the chosen list is empty: the folder and
				// all rows go and the size returns to unknown. _purging is cleared right away
				// because no task will run to clear it.
				final String cachedFolderPath = _persistentCacheUtils.assembleCachedFolderPath(_cacheRootDir);

				final File folder = _fileUtils.createFile(cachedFolderPath);
				if (folder.exists()) {
					_fileUtils.recursiveDelete(folder, null);
				}
				_datasource.removeAllEntries();
				_currentCacheSize = -1;
				_purging.set(false);

				return;
			}

			// Registered like other purge tasks; the task's own callback reports freed bytes
			// through onPurgeTaskDone, while the callbacks here only release the _purging guard on
			// success or failure.
			final PersistentCachePurgeTask purgeTask = _persistentCacheTaskFactory.newPurgeTask(this, articlesToRemove);
			_purgeTasks.add(purgeTask);
			purgeTask.purgeAsync(new FutureCallback<Long>() {

				@Override
				public void onFailure(final Throwable t) {
					_purging.set(false);
				}

				@Override
				public void onSuccess(final Long result) {
					_purging.set(false);
				}
			});
		}
	}
	
    private void updateLastViewedFolioName(PersistentCacheEntry cacheEntry) {
        if (cacheEntry != null) {
			// A null entry leaves the previous folio in place.
			_lastViewedFolioName = cacheEntry.getFolioName();

		}
	}
	
	private boolean checkExternalStorage() {
		final String state = Environment.getExternalStorageState();
		
		// Only MEDIA_MOUNTED passes; read-only mounts and removed or unmounted media return false.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return false;
		}
		
		return true;
	}
}
