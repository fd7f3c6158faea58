/*
 * HORIZONTAL lays tiles left to right; VERTICAL stacks them downward.
 */
package ch.lorleto.cr7_01.foliomodel;

public enum LayoutType {
	HORIZONTAL,
	VERTICAL
}
