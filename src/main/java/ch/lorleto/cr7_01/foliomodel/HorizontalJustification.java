/*
 * Manifest values are upper-cased first, so "center" reads as CENTER.
 */
package ch.lorleto.cr7_01.foliomodel;

public enum HorizontalJustification {
	LEFT,
	CENTER,
	RIGHT
}
