package ch.lorleto.cr7_01.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * A {@link TaskScheduler} whose waiting tasks start in priority order: the smallest priority by
 * compareTo first (LoadPriority: -1 = higher priority), null after all others, equal ones in the
 * order scheduled.
 */
public class PrioritizedTaskScheduler<P extends Comparable<P>> extends TaskScheduler
{
	private final PriorityBlockingQueue<Runnable> _queue;
	private long _sequence = 0;

	public PrioritizedTaskScheduler( final Executor executor, final int maxSimultaneousTasks )
	{
		this( executor, new PriorityBlockingQueue<Runnable>(), maxSimultaneousTasks );
	}

	private PrioritizedTaskScheduler( final Executor executor, final PriorityBlockingQueue<Runnable> queue, final int maxSimultaneousTasks )
	{
		super( executor, queue, maxSimultaneousTasks );
		_queue = queue;
	}

	/**
	 * Schedules the task with the given priority. A task that is waiting already is moved to its new
	 * priority; a running one is left alone.
	 */
	public synchronized void schedule( final Runnable task, final P priority )
	{
		final PrioritizedTask entry = new PrioritizedTask( task, priority, _sequence++ );
		if ( !getRunningTasks().contains( entry ) )
		{
			_queue.remove( entry );
			schedule( entry );
		}
	}

	/**
	 * Waiting tasks that are futures are cancelled too, so that their listeners learn they will
	 * never run.
	 */
	@Override
	public synchronized void cancelAll()
	{
		for ( final Runnable entry : _queue )
		{
			final Runnable task = ( (PrioritizedTask) entry )._task;
			if ( task instanceof Future )
			{
				( (Future<?>) task ).cancel( true );
			}
		}
		super.cancelAll();
	}

	/**
	 * Queue entry; equal to any other entry of the same task, so the task can be found in the queue
	 * and in the running set.
	 */
	private class PrioritizedTask implements Runnable, Comparable<PrioritizedTask>
	{
		final Runnable _task;
		final P _priority;
		final long _order;

		PrioritizedTask( final Runnable task, final P priority, final long order )
		{
			_task = task;
			_priority = priority;
			_order = order;
		}

		@Override
		public void run()
		{
			_task.run();
		}

		@Override
		public int compareTo( final PrioritizedTask other )
		{
			int result;
			if ( _priority == null || other._priority == null )
			{
				result = ( _priority == null ? 1 : 0 ) - ( other._priority == null ? 1 : 0 );
			}
			else
			{
				result = _priority.compareTo( other._priority );
			}
			return result != 0 ? result : Long.compare( _order, other._order );
		}

		@Override
		public boolean equals( final Object obj )
		{
			return obj instanceof PrioritizedTaskScheduler.PrioritizedTask && ( (PrioritizedTask) obj )._task == _task;
		}

		@Override
		public int hashCode()
		{
			return System.identityHashCode( _task );
		}
	}
}
