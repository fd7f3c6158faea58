package ch.lorleto.cr7_01.foliomodel;

import android.net.Uri;

/**
 * A bitmap file (PNG, JPEG).
 */
public class RasterAsset extends Asset {
	public RasterAsset(Uri uri, Dimension size) {
		super(uri, size);
	}
}
