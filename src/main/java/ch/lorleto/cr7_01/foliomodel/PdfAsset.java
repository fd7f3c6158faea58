package ch.lorleto.cr7_01.foliomodel;

import android.net.Uri;

/**
 * One page of a PDF file.
 */
public class PdfAsset extends Asset {
	/** 1-based page number. */
	public int pageIndex;

	public PdfAsset(Uri uri, Dimension size, int pageIndex) {
		super(uri, size);
		this.pageIndex = pageIndex;
	}
}
