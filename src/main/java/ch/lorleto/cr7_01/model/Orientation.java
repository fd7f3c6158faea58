/*
 * Lists the two orientations, portrait and landscape, that a layout can take.
 */
package ch.lorleto.cr7_01.model;

public enum Orientation {
    PORTRAIT,
    LANDSCAPE
}
