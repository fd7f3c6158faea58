package ch.lorleto.cr7_01.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils
{
	/**
	 * Bound to the main looper when the class loads, so it works from any thread.
	 */
	private static final Handler _uiHandler = new Handler( Looper.getMainLooper() );
	
	@Inject
	public ThreadUtils()
	{
	}
	
	/**
	 * Checks if the current thread is the main thread.
	 * 
	 * @return {@code true}, if current thread is the main thread, {@code false} otherwise.
	 */
	public boolean isMainThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}
	
	/**
	 * Runs the code on the UI thread.
	 * 
	 * @param runnable
	 */
	public void runOnUiThread( Runnable runnable )
	{
		if ( Looper.getMainLooper() == Looper.myLooper() ) 
		{
			// On the main thread the runnable runs before this method returns; otherwise it runs
			// later.
			runnable.run()  ;
		} 
		else
		{
			_uiHandler.post( runnable );
		}
	}
	
	/**
	 * Runs the code on the UI thread after the specified delay.
	 * 
	 * @param runnable
	 * @param delayMillis delay in milliseconds.
	 */
	public void runOnUiThread( Runnable runnable, long delayMillis )
	{
		// Always posted, even from the main thread, so it never runs synchronously, even with a
		// zero delay.
		_uiHandler.postDelayed( runnable, delayMillis );
	}
	
	public void	post( View view, Runnable runnable )
	{
		view.post( runnable );
	}
}
