/*
 * Action without parameters, created for the manifest's "reset" action type.
 */
package ch.lorleto.cr7_01.foliomodel;

public class ResetOverlayAction extends OverlayAction {
}
