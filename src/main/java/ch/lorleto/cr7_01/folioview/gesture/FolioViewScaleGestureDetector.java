/*
 * Scale detector that also rejects a null listener, though the check runs only after the
 * superclass constructor has received it.
 */
package ch.lorleto.cr7_01.folioview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

public class FolioViewScaleGestureDetector extends ScaleGestureDetector {
	
	public FolioViewScaleGestureDetector(Context context, FolioViewGestureListener listener) {
		super(context, listener);
		
		if (listener == null) {
			throw new IllegalArgumentException("Listener must not be null.");
		}
	}
}
