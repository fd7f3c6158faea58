/*
 * Loads a cached file into a bitmap on the task scheduler at READ priority. readAsync wraps read
 * in a future and attaches clear first, so the manager hears the outcome, then attaches the
 * caller's callback and schedules it. The manager counts success only when the future completes
 * normally.
 */
package ch.lorleto.cr7_01.persistentcache;

import ch.lorleto.cr7_01.image.BitmapFactory;
import ch.lorleto.cr7_01.image.RefCountedBitmap;
import ch.lorleto.cr7_01.utils.FileUtils;
import ch.lorleto.cr7_01.utils.concurrent.PrioritizedTaskScheduler;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.util.concurrent.Callable;

public class PersistentCacheReadTask extends PersistentCacheAbstractTask {
    private ListenableFutureTask<RefCountedBitmap> _task = null;

	private final BitmapFactory _bitmapFactory;

	public PersistentCacheReadTask(final PersistentCacheManager manager, final FileUtils fileUtils,
			final PrioritizedTaskScheduler<PersistentCacheTaskPriority> scheduler, final PersistentCacheEntry fileCacheEntry,
			final BitmapFactory bitmapFactory) {
		super(manager, fileUtils, scheduler, fileCacheEntry);

		_bitmapFactory = bitmapFactory;
	}

	public synchronized ListenableFuture<RefCountedBitmap> readAsync(final FutureCallback<RefCountedBitmap> callback) {
		final ListenableFutureTask<RefCountedBitmap> task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {

			@Override
			public RefCountedBitmap call() throws Exception {
				return read();
			}
		});
		Futures.addCallback(task, new FutureCallback<RefCountedBitmap>() {

			@Override
			public void onFailure(final Throwable t) {
				// Failure, cancellation included, reports false, so the manager drops the task
				// without touching the access time.
				clear(false);
			}

			@Override
			public void onSuccess(final RefCountedBitmap result) {
				// Any normal completion reports true, even a null bitmap from a missing file.
				clear(true);
			}
		}, MoreExecutors.directExecutor());
		if (callback != null) {
			Futures.addCallback(task, callback, MoreExecutors.directExecutor());
		}

		_taskScheduler.schedule(task, new PersistentCacheTaskPriority(PersistentCacheTaskPriority.PersistentCacheTaskType.READ));
		_task = task;
		return task;
	}

	public synchronized void cancel() {
		if (_task != null) {
			// cancel(true) may interrupt a running read; the cancelled future fires the failure
			// callback, which does the reporting, so nothing is reported here.
			_task.cancel(true);
		}
		_task = null;
	}

	public RefCountedBitmap read(){
        final File file = _fileUtils.createFile(this.persistentCacheEntry.getFilePath());
        // A missing file yields null rather than an exception.
        if(file.exists()) {
            return _bitmapFactory.decodeFile(file.getPath());
        }
        else{
            return null;
        }
    }

	/**
	 * Has no once-only guard; each future calls it once through its callback.
	 */
	private synchronized void clear(final boolean result) {
		_task = null;

		_manager.onReadTaskDone(this, result);
	}
}
