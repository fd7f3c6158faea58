/*
 * Lets a view supply a separate scale listener instead of implementing one itself.
 */
package ch.lorleto.cr7_01.folioview.gesture;

import android.view.ScaleGestureDetector;

public interface HasOnScaleGestureListener {
	public ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener();
}
