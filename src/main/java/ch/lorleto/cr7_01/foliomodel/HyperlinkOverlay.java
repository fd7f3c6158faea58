/*
 * Link overlay. A uri attribute is resolved against the article folder when it is read.
 */
package ch.lorleto.cr7_01.foliomodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay {
	public Uri uri;
	public boolean requestNavigationConfirmation;
	public Uri upStateAssetUri;
	public Uri downStateAssetUri;
	public String contentDescriptionForAutomation;

	public HyperlinkOverlay(String id) {
		super(id);
	}
}
