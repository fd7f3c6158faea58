/*
 * Mutable parameters for rendering one PDF page to a bitmap. A pageNum of -1 and null fields mean
 * not yet set, and zoom starts at 1.
 */
package ch.lorleto.cr7_01.pdf;

import android.graphics.Rect;

import ch.lorleto.cr7_01.foliomodel.Dimension;
import ch.lorleto.cr7_01.foliomodel.ScalingBehavior;

public class PdfPageBitmapRequest {
	public String filePath = null;
	public int pageNum = -1;
	public double zoomLevel = 1;
	public Rect folioViewportRect = null;
	public Rect srcRect = null;
	public Dimension declaredSize = null;
	public ScalingBehavior scalingBehavior = null;
}
