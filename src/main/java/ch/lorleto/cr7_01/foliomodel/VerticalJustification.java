/*
 * Manifest values are upper-cased first, so "bottom" reads as BOTTOM.
 */
package ch.lorleto.cr7_01.foliomodel;

public enum VerticalJustification {
	TOP,
	CENTER,
	BOTTOM
}
