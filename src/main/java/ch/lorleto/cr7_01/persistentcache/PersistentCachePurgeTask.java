/*
 * Deletes a list of article directories on the task scheduler and reports the freed bytes back to
 * the manager. purgeAsync wraps purge in a future and attaches clear as the first callback, so the
 * manager learns of success, failure or cancellation. The caller's callback is attached after it,
 * and the future is scheduled at PURGE priority.
 */
package ch.lorleto.cr7_01.persistentcache;

import ch.lorleto.cr7_01.utils.FileUtils;
import ch.lorleto.cr7_01.utils.concurrent.PrioritizedTaskScheduler;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class PersistentCachePurgeTask extends PersistentCacheAbstractTask {
	private ListenableFutureTask<Long> _task = null;
	/**
	 * Guards clear so onPurgeTaskDone runs once, even when cancel and the failure callback both
	 * fire.
	 */
	private boolean _done = false;
    /**
     * Article paths to delete; the manager reads and then clears this same list once the task is
     * done.
     */
    private final ArrayList<String> _purgeEntries;
    private final PersistentCacheUtils _persistentCacheUtils;

	public PersistentCachePurgeTask(final PersistentCacheManager manager, final FileUtils fileUtils,
                                    final PrioritizedTaskScheduler<PersistentCacheTaskPriority> scheduler,
                                    final ArrayList<String> purgeEntries, final PersistentCacheUtils persistentCacheUtils) {
		super(manager, fileUtils, scheduler, null);

        _persistentCacheUtils = persistentCacheUtils;
        _purgeEntries = purgeEntries;
	}

	public synchronized ListenableFuture<Long> purgeAsync(final FutureCallback<Long> callback) {
		final ListenableFutureTask<Long> task = ListenableFutureTask.create(new Callable<Long>() {

			@Override
			public Long call() throws Exception {
				return purge();
			}
		});
		Futures.addCallback(task, new FutureCallback<Long>() {

			@Override
			public void onFailure(final Throwable t) {
				clear(0l);
			}

			@Override
			public void onSuccess(final Long result) {
				clear(result);
			}
		}, MoreExecutors.directExecutor());
		if (callback != null) {
			Futures.addCallback(task, callback, MoreExecutors.directExecutor());
		}

		_taskScheduler.schedule(task, new PersistentCacheTaskPriority(PersistentCacheTaskPriority.PersistentCacheTaskType.PURGE));
		_task = task;
		return task;
	}
	
	public synchronized void cancel() {
		if (_task != null) {
			_task.cancel(true);
		}
		// Reports zero freed bytes; whichever of this call and the cancelled future's failure
		// callback comes second is dropped by _done.
		clear(0l);
	}

	public long purge(){

        long sizeFreed = 0;
        for(String entry : _purgeEntries){
            final String filePathToDelete = _persistentCacheUtils.assembleCachedArticlePath(_manager.getCacheRootDir(), entry);
            final File file = _fileUtils.createFile(filePathToDelete);
            if(file.exists()) {
                // Each existing directory is measured before deletion; e.g. two articles of
                // 3,000,000 and 2,000,000 bytes return 5,000,000, while missing paths add nothing.
                sizeFreed += _fileUtils.getDirectorySize(file);
                _fileUtils.recursiveDelete(file, null);
            }
        }

        return sizeFreed;

    }

    public synchronized ArrayList<String> getPurgedEntries(){
        return _purgeEntries;
    }

	private synchronized void clear(final long size) {
		if (_done) {
			return;
		}
		_done = true;
		_task = null;

        _manager.onPurgeTaskDone(this, size);
	}
}
