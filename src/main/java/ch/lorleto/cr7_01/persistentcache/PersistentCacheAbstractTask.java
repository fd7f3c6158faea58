/*
 * Base state for cache tasks: the manager that receives their completion reports, file helpers,
 * the prioritized scheduler their work runs on, and the cache entry they handle, which the purge
 * task passes as null.
 */
package ch.lorleto.cr7_01.persistentcache;

import ch.lorleto.cr7_01.utils.FileUtils;
import ch.lorleto.cr7_01.utils.concurrent.PrioritizedTaskScheduler;

public abstract class PersistentCacheAbstractTask {
	protected final PrioritizedTaskScheduler<PersistentCacheTaskPriority> _taskScheduler;
	protected final FileUtils _fileUtils;
	protected final PersistentCacheManager _manager;
	public final PersistentCacheEntry persistentCacheEntry;

    public PersistentCacheAbstractTask(final PersistentCacheManager manager, final FileUtils fileUtils,
			final PrioritizedTaskScheduler<PersistentCacheTaskPriority> scheduler,
			final PersistentCacheEntry fileCacheEntry) {
		super();

		_taskScheduler = scheduler;
		_fileUtils = fileUtils;
		_manager = manager;
        persistentCacheEntry = fileCacheEntry;
	}
}
