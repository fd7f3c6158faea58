/*
 * Runs submitted commands on a cached thread pool created in the constructor, which starts threads
 * as needed and reuses idle ones. execute only forwards to that pool.
 */
package ch.lorleto.cr7_01.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes an available executor for background tasks.
 */
@Singleton
public class BackgroundExecutor implements Executor 
{
	private Executor _instance;
	
	@Inject
	public BackgroundExecutor()
	{
		_instance = Executors.newCachedThreadPool();
	}
	
	@Override
	public void execute( Runnable command )
	{
		_instance.execute( command );
	}
}
