package ch.lorleto.cr7_01.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

import net.jcip.annotations.GuardedBy;

/**
 * A wrapper for an {@link Executor}, allowing to limit the number of simultaneously-running tasks.
 * Organizes the tasks in a queue if there is no capacity to run them right away.
 */
public class TaskScheduler
{
	private final Executor		_executor;
	private final BlockingQueue<Runnable>		_queue;
	private final int			_maxSimultaneousTasks;

	@GuardedBy( "this" )
	private final Set<Runnable>	_runningTasks			= new LinkedHashSet<Runnable>();

	@GuardedBy( "this" )
	private boolean				_isPaused				= false;

	/**
	 * Runnables to their wrappers {@link ListenableFuture}s.
	 * Access only via
	 * methods of this class, which will be synchronized and update them correctly.
	 */
	@GuardedBy( "this" )
	private Map<Runnable, ListenableFuture<Void>>	_taskToWrapper		= new LinkedHashMap<Runnable, ListenableFuture<Void>>();

	/**
	 * @param executor delegate executor to run the submitted tasks
	 * @param queue
	 * @param maxSimultaneousTasks maximum number of tasks to run simultaneously. Any extra tasks will be queued
	 */
	TaskScheduler( final Executor executor, final BlockingQueue<Runnable> queue, final int maxSimultaneousTasks )
	{
		// A limit of zero would leave every task queued forever.
		if ( maxSimultaneousTasks < 1 )
		{
			throw new IllegalArgumentException( "Must be able to run at least 1 task!" );
		}

		this._executor = executor;
		this._queue = queue;
		this._maxSimultaneousTasks = maxSimultaneousTasks;
	}

	/**
	 * @param executor delegate executor to run the submitted tasks
	 * @param maxSimultaneousTasks maximum number of tasks to run simultaneously. Any extra tasks will be queued
	 */
	public TaskScheduler( final Executor executor, final int maxSimultaneousTasks )
	{
		this( executor, new LinkedBlockingQueue<Runnable>(), maxSimultaneousTasks );
	}

	/**
	 * Schedules given task for execution, either right away or after other tasks finish if this scheduler is at capacity.
	 *
	 * @param task task to schedule
	 */
	public synchronized void schedule( final Runnable task )
	{
		// A task starts immediately only when a slot is free and the scheduler is not paused.
		// Otherwise it waits in FIFO order.
		if ( hasCapacityToRun() && !_isPaused )
		{
			final ListenableFutureTask<Void> taskFuture = wrap( task );
			// Registration happens under the lock before execute. onTaskComplete needs the same
			// lock, so cleanup can never run before the task is recorded.
			_taskToWrapper.put( task, taskFuture );
			_runningTasks.add( task );
			_executor.execute( taskFuture );
		}
		else
		{
			_queue.add( task );
		}
	}

	public synchronized void resume()
	{
		// Only one queued task is started here; the rest start as running tasks complete.
		if ( _isPaused )
		{
			_isPaused = false;
			runNextTask();
		}
	}

	public synchronized void pause()
	{
		// Running tasks continue; pausing only keeps new and queued tasks from starting.
		this._isPaused = true;
	}

	public synchronized boolean isPaused()
	{
		return _isPaused;
	}

	/**
	 * Attempts to cancel the specified task if it is running; it will be interrupted.
	 *
	 * @param task task to cancel
	 */
	public synchronized void cancel( final Runnable task )
	{
		// Queued tasks have no wrapper yet and are not affected.
		final ListenableFuture<Void> taskWrapper = _taskToWrapper.get( task );
		if ( taskWrapper != null )
		{
			// The cancelled future fires its listener, so onTaskComplete frees the slot.
			taskWrapper.cancel( true );
		}
	}

	/**
	 * Cancels all tasks: ones currently running and ones waiting in the queue.
	 */
	public synchronized void cancelAll()
	{
		// The queue is cleared first so that slots freed by the cancellations below start nothing.
		_queue.clear();
		final Iterator<Runnable> iterator = _runningTasks.iterator();
		while ( iterator.hasNext() )
		{
			final Runnable runningTask = iterator.next();
			final ListenableFuture<Void> taskWrapper = _taskToWrapper.get( runningTask );
			// Removed before cancel because cancel runs the listener on this thread. Its removal
			// from the set would otherwise disturb this iteration.
			iterator.remove(); // only concurrent-safe way of removing items when using an collection iterator
			taskWrapper.cancel( true );
		}
	}

	/**
	 * For testing.
	 */
	synchronized Set<Runnable> getRunningTasks()
	{
		// Returns a copy, so callers never see or change the live set.
		return new LinkedHashSet<Runnable>( _runningTasks );
	}

	/**
	 * For testing.
	 */
	synchronized boolean hasCapacityToRun()
	{
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	/**
	 * Called after completing a task.
	 * We will then remove the task that completed from the map of running tasks, and remove the now-complete task wrapper from the map of tasks to task wrappers.
	 * <p/>
	 * Note that the task with the specified wrapper might not have actually completed. If that's the case, then it was completed unnaturally, by either being cancelled or
	 * throwing an exception.
	 *
	 * @param task the task that just completed
	 */
	private synchronized void onTaskComplete( final Runnable task )
	{
		// Runs on normal completion, exception and cancellation alike, since the listener fires on
		// any finish.
		_taskToWrapper.remove( task );
		_runningTasks.remove( task );
		runNextTask();
	}

	/**
	 * Wraps a task into a future so that we can do some post-processing.
	 *
	 * @param task task to wrap
	 * @return wrapper for the task
	 */
	private synchronized ListenableFutureTask<Void> wrap( final Runnable task )
	{
		final ListenableFutureTask<Void> taskFuture = ListenableFutureTask.create( task, null );
		// The listener runs on whichever thread completes the future: a pool thread, or the thread
		// calling cancel.
		taskFuture.addListener( new Runnable()
		{
			@Override
			public void run()
			{
				onTaskComplete( task );
			}
		}, MoreExecutors.directExecutor() );

		return taskFuture;
	}

	private synchronized void runNextTask()
	{
		if ( !_isPaused )
		{
			// schedule checks capacity again; if no slot is free, the task goes back to the end of
			// the queue.
			final Runnable nextTask = _queue.poll();
			if ( nextTask != null )
			{
				this.schedule( nextTask );
			}
		}
	}

}
