/*
 * Lets a view supply a separate double-tap listener instead of implementing one itself.
 */
package ch.lorleto.cr7_01.folioview.gesture;

import android.view.GestureDetector;

public interface HasOnDoubleTapListener {
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
