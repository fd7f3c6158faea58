/*
 * Lets a view supply a separate gesture listener instead of implementing one itself.
 */
package ch.lorleto.cr7_01.folioview.gesture;

public interface HasOnGestureListener {
	public OnGestureListener getOnGestureListener();
}
