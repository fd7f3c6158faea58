package ch.lorleto.cr7_01.foliomodel;

import android.net.Uri;

/**
 * A file of the folio: its absolute file Uri and its declared pixel size.
 */
public abstract class Asset {
	public Uri uri;
	public Dimension size;

	protected Asset(Uri uri, Dimension size) {
		this.uri = uri;
		this.size = size;
	}
}
