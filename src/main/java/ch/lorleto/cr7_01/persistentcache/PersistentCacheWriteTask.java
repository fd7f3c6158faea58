/*
 * Writes one cached bitmap to disk as a PNG on the shared task scheduler and tells the manager
 * when it is done. The constructor retains the bitmap. writeAsync wraps write in a future
 * scheduled at WRITE priority and registers an internal callback that runs clear, which releases
 * that reference and reports the file size to onWriteTaskDone. cancel either interrupts the
 * scheduled future, which reaches clear through the failure callback, or calls clear directly when
 * nothing was scheduled.
 */
package ch.lorleto.cr7_01.persistentcache;

import android.graphics.Bitmap;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.image.RefCountedBitmap;
import ch.lorleto.cr7_01.utils.FileUtils;
import ch.lorleto.cr7_01.utils.concurrent.PrioritizedTaskScheduler;
import ch.lorleto.cr7_01.utils.factories.StreamFactory;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;

public class PersistentCacheWriteTask extends PersistentCacheAbstractTask
{
	private RefCountedBitmap _bitmap = null;
	private ListenableFutureTask<Long> _task = null;
	private final StreamFactory _streamFactory;
	
	public PersistentCacheWriteTask(PersistentCacheManager persistentCacheManager, FileUtils fileUtils,PrioritizedTaskScheduler<PersistentCacheTaskPriority> taskScheduler ,RefCountedBitmap refCountedBitmap,PersistentCacheEntry persistentCacheEntry,StreamFactory streamFactory)
	{
		super(persistentCacheManager,fileUtils,taskScheduler,persistentCacheEntry);

		_bitmap = refCountedBitmap;
		if(_bitmap != null)
			_bitmap.retain();
		_streamFactory = streamFactory;
	}
	
	public synchronized ListenableFuture<Long> writeAsync(FutureCallback<Long> callback)
	{
		ListenableFutureTask<Long> task = ListenableFutureTask.create(new Callable<Long>(){
			@Override
			public Long call() throws Exception
			{
				return write();
			}
		});
		
		// Failure also covers cancellation, so a write that is cancelled or throws is reported
		// with size 0.
		Futures.addCallback(task, new FutureCallback<Long>(){
			@Override
			public void onFailure(Throwable t)
			{
				clear(0);
			}
			@Override
			public void onSuccess(Long result)
			{
				clear(result);
			}
			
		}, MoreExecutors.directExecutor());
	
		if(callback != null){
			Futures.addCallback(task,callback, MoreExecutors.directExecutor());
		}
		
		_taskScheduler.schedule(task,new PersistentCacheTaskPriority(PersistentCacheTaskPriority.PersistentCacheTaskType.WRITE));
		_task = task;
		return task;
	}
	
	public synchronized void cancel()
	{
		if(_task != null){
			_task.cancel(true);
		}
		else{
			clear(0);
		}
	}

	public long write()
	{
		OutputStream cachedFileOutputStream = null;
		File cachedFile = null;
		RefCountedBitmap bitmap;
		// A second reference is taken under the lock, so a concurrent clear, which drops the
		// constructor's reference, does not leave compress without one.
		synchronized(this){
			bitmap = _bitmap;
			if(bitmap != null)
				bitmap.retain();
		}
		if(bitmap == null || bitmap.getBitmap() == null){
			DpsLog.e(DpsLogCategory.PERSISTENTCACHE, "_bitmap is NULL");
		}
		else
		{
			// if file parent dir doesn't exist create it
			File fileParentDir = _fileUtils.createFile(persistentCacheEntry.getFileParentDirPath());
			
			if (!fileParentDir.exists())
				fileParentDir.mkdirs();

			try{
				cachedFile = _fileUtils.createFile(persistentCacheEntry.getFilePath());
				cachedFileOutputStream = _streamFactory.createFileOutputStream(cachedFile, false);
				// PNG is lossless, so the quality value 100 has no effect on the output.
				bitmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, cachedFileOutputStream);
			}catch(Exception e){
			}
			finally{
				
				if(cachedFileOutputStream != null)
				{
					try {
						cachedFileOutputStream.flush();
						cachedFileOutputStream.close();
					}
					catch (IOException e) {
					}
				}
			}
		}
		if(bitmap != null)
			bitmap.release();
		// Errors while creating or compressing the file are swallowed, so the size returned is
		// whatever the file holds afterwards. It is 0 when no File object was made, for example
		// when the bitmap was null.
		if(cachedFile != null){
			return cachedFile.length();
		}else{
			return 0;
		}
	}
	
	private synchronized void clear(long fileSize)
	{
		if (_bitmap != null){
				_bitmap.release();
				_bitmap = null;
		}
		_task = null;
		_manager.onWriteTaskDone(this, fileSize);
	}
}
