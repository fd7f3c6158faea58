/*
 * Three constants, WEBVIEW, CENTRAL and UNKNOWN, for classifying a gesture's target.
 */
package ch.lorleto.cr7_01.content.overlays.web;

public enum GestureTarget {
    WEBVIEW, 
    CENTRAL, 
    UNKNOWN
}
