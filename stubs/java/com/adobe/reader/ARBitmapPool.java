package com.adobe.reader;

import android.graphics.Bitmap;

/**
 * Stand-in for the PDF engine's bitmap pool. It keeps the last page bitmap and hands it out again
 * for a request of the same size: sinks copy the bitmap during the callback, so the engine may
 * reuse it afterwards.
 */
public class ARBitmapPool {

	private Bitmap _bitmap = null;

	synchronized Bitmap obtain(int width, int height) {
		if (_bitmap == null || _bitmap.getWidth() != width || _bitmap.getHeight() != height) {
			_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		return _bitmap;
	}

	/**
	 * Drops the pooled bitmap. It is not recycled, since a render on the worker may still be
	 * filling it.
	 */
	public synchronized void clear() {
		_bitmap = null;
	}

	public void onNewPDFDocument() {
		// Pages of every document share the one pooled bitmap, so a new document needs nothing.
	}

	public void onReleaseResource() {
		clear();
	}
}
