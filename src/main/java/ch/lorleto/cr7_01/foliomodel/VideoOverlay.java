/*
 * Video overlay. Its uri attribute resolves against the article folder.
 */
package ch.lorleto.cr7_01.foliomodel;

import android.net.Uri;

public class VideoOverlay extends Overlay {
	public Uri uri;
	public boolean allowPause;
	public boolean playInContext;

	public VideoOverlay(String id) {
		super(id);
	}
}
