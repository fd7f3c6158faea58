package ch.lorleto.cr7_01.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Utilities for user interface code.
 */
public final class UiUtils 
{
	/**
	 * Converts the specified DP pixel value to pixels.
	 * 
	 * @param displayMetrics
	 * @param dp
	 * @return
	 */
	public static int dpToPx( final DisplayMetrics displayMetrics, final float dp )
	{
		// xdpi / 160 is the scale factor, so xdpi 320 and 10 dp give 20 px, rounded to the nearest
		// whole pixel.
		return Math.round( displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT * dp );
	}
	
	/**
	 * Converts the specified SP pixel value to pixels.
	 * 
	 * @param displayMetrics
	 * @param sp
	 * @return
	 */
	public static int spToPx( final DisplayMetrics displayMetrics, final float sp )
	{
		// scaledDensity includes the user's font scale, so the same sp can map to different px:
		// 2.0 × 14 sp = 28 px.
		return Math.round( displayMetrics.scaledDensity * sp );
	}
	
	/**
	 * Converts the specified pixel value to DPs.
	 * 
	 * @param displayMetrics
	 * @param px
	 * @return
	 */
	public static int pxToDp( final DisplayMetrics displayMetrics, final int px )
	{
		// Inverse of dpToPx with the same xdpi / 160 factor: 20 px at xdpi 320 gives 10 dp.
		return Math.round( (float) px / ( displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT ) );
	}
	
	/**
	 * Converts the specified pixel value to SP.
	 * 
	 * @param displayMetrics
	 * @param px
	 * @return
	 */
	public static int pxToSp( final DisplayMetrics displayMetrics, final int px )
	{
		// scaledDensity is a float, so the division is done in floating point before rounding.
		return Math.round( px / displayMetrics.scaledDensity );
	}

	/**
	 * Calls {@link View#postInvalidate()} if running on version previous to API level 16, or {@link View#postInvalidateOnAnimation()} otherwise.
	 * 
	 * @param view
	 */
	@SuppressLint( "NewApi" )
	public static void postInvalidateWithCompatibility( final View view )
	{
		// postInvalidateOnAnimation exists only from API 16; the lint suppression above depends on
		// this check.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
		{
			view.postInvalidateOnAnimation();
		} 
		else
		{
			view.postInvalidate();
		}
	}

	/**
	 * Makes sure the given view is being set visibility on the UI thread.
	 * 
	 * @param view
	 * @param visibility {@link View#VISIBLE}, {@link View#INVISIBLE} or {@link View#GONE}
	 */
	public static void postVisibility( final View view, final int visibility )
	{
		// On the main thread the change is applied before returning. Otherwise it is posted and
		// applied later, so callers must not read the new visibility right away.
		if ( Looper.myLooper() == Looper.getMainLooper() )
		{
			view.setVisibility( visibility );
		}
		else
		{
			view.post( new Runnable()
			{
				@Override
				public void run()
				{
					view.setVisibility( visibility );
				}
			} );
		}
	}

	/**
	 * Checks if the coordinates are inside the view.
	 * 
	 * @param view
	 * @param xRelative
	 * @param yRelative
	 * @return
	 */
	public static boolean childViewHitTest( View view, float xRelative, float yRelative )
	{
		boolean onView = false;

		final Rect rect = new Rect();

		final int[] location = new int[ 2 ];
		// The view bounds are in screen coordinates, so the point passed in must be too. The casts
		// truncate, and Rect.contains excludes the right and bottom edges.
		view.getLocationOnScreen( location );
		final int x = location[ 0 ];
		final int y = location[ 1 ];

		rect.set( x, y, x + view.getWidth(), y + view.getHeight() );

		onView = rect.contains( (int) xRelative, (int) yRelative );

		return onView;
	}

	/**
	 * Transforms the viewport {@link Rect} from the global coordinates to the coordinate system relative to given {@link View}
	 *
	 * @param view view which we are interested in
	 * @param viewport global coordinates of the viewport we are comparing to
	 * @return viewport relative to given {@link View}
	 */
	public static Rect getRelativeViewportRect( final View view, final Rect viewport )
	{
		final Rect rect;
		// A null viewport yields null rather than an exception.
		if ( viewport == null )
		{
			rect = null;
		}
		else
		{
			// getLeft and getTop are relative to the view's parent. Viewport left 100 with view
			// left 30 gives 70; width and height are kept.
			final int left = viewport.left - view.getLeft();
			final int top = viewport.top - view.getTop();
			final int right = left + viewport.width();
			final int bottom = top + viewport.height();
			rect = new Rect( left, top, right, bottom );
		}
		return rect;
	}
}
