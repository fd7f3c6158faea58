/*
 * Result of one page render; status and pageNum stay at -1 until filled.
 */
package ch.lorleto.cr7_01.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class PdfPageBitmapResponse {
	public int status = -1;
	public int pageNum = -1;
	public Bitmap bitmap = null;
	public Rect cropBox = null;
}
