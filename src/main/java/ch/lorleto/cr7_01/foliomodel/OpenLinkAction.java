package ch.lorleto.cr7_01.foliomodel;

import android.net.Uri;

/**
 * Opens navto://, goto:// or any external link.
 */
public class OpenLinkAction extends OverlayAction {
	public Uri uri;
	public boolean requestNavigationConfirmation;

	/**
	 * The reader calls this with null and false, then sets both fields from the element's
	 * attributes.
	 */
	public OpenLinkAction(Uri uri, boolean requestNavigationConfirmation) {
		this.uri = uri;
		this.requestNavigationConfirmation = requestNavigationConfirmation;
	}
}
