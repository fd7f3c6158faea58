package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Receives the PDF engine's answer to a page request. Status 0 means the bitmap holds the page;
 * the bitmap belongs to the engine and is only valid during the call.
 */
public interface IPdfDocumentAdviseSink {
	void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
