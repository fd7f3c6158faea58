/*
 * Singleton factory that builds the persistent cache read, write and purge tasks from its injected
 * helpers. Every task it creates gets the same PrioritizedTaskScheduler, so all three kinds share
 * one queue on the background executor and are ordered by their PersistentCacheTaskPriority. The
 * four helper fields are filled by field injection after construction. Calling the new... methods
 * before that would hand the tasks null helpers.
 */
package ch.lorleto.cr7_01.persistentcache;

import ch.lorleto.cr7_01.image.BitmapFactory;
import ch.lorleto.cr7_01.image.RefCountedBitmap;
import ch.lorleto.cr7_01.utils.FileUtils;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;
import ch.lorleto.cr7_01.utils.concurrent.PrioritizedTaskScheduler;
import ch.lorleto.cr7_01.utils.factories.StreamFactory;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistentCacheTaskFactory {
	@Inject BitmapFactory _bitmapFactory;
	@Inject FileUtils _fileUtils;
	@Inject PersistentCacheUtils _persistentCacheUtils;
	@Inject StreamFactory _streamFactory;
	
	private final BackgroundExecutor _executor;
	private final PrioritizedTaskScheduler<PersistentCacheTaskPriority> _taskScheduler;
    
    @Inject
    public PersistentCacheTaskFactory(BackgroundExecutor executor) 
    {
    	_executor = executor;
    	// Built once here and reused by every task, so the scheduler's state is shared for the
    	// factory's whole lifetime.
    	_taskScheduler = new PrioritizedTaskScheduler<PersistentCacheTaskPriority>(_executor,2);
    }
	
    public PersistentCacheReadTask newReadTask(PersistentCacheManager cacheManager,PersistentCacheEntry persistentCacheEntry) {
    	
    	return new PersistentCacheReadTask(cacheManager, _fileUtils, _taskScheduler, persistentCacheEntry,_bitmapFactory);
    }
    public PersistentCacheWriteTask newWriteTask(PersistentCacheManager cacheManager, RefCountedBitmap refCountedBitmap,PersistentCacheEntry persistentCacheEntry) {
    
    	return new PersistentCacheWriteTask(cacheManager, _fileUtils, _taskScheduler, refCountedBitmap,persistentCacheEntry,_streamFactory);
    }
    
    public PersistentCachePurgeTask newPurgeTask(PersistentCacheManager cacheManager, ArrayList<String> _folioIds) {
        
    	return new PersistentCachePurgeTask(cacheManager, _fileUtils,_taskScheduler, _folioIds, _persistentCacheUtils);
    }
}
