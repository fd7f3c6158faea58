/*
 * Web content overlay. Any boolean attribute other than "true" (ignoring case) reads as false, and
 * uri resolves against the article folder.
 */
package ch.lorleto.cr7_01.foliomodel;

import android.net.Uri;

public class WebviewOverlay extends Overlay {
	public Uri uri;
	public boolean autoStart;
	/** In ms. */
	public int autoStartDelay;
	public boolean scaleContentToFit;
	public boolean useTransparentBackground;
	public boolean userInteractionEnabled;
	public String contentDescriptionForAutomation;

	public WebviewOverlay(String id) {
		super(id);
	}
}
