/*
 * Reference-counted bitmap with no pool, so its last release recycles it; it carries a crop
 * rectangle that starts null and is accessed under the instance lock.
 */
package ch.lorleto.cr7_01.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class PdfBitmap extends RefCountedBitmap
{
    private Rect _cropBox;
    
    public PdfBitmap(Bitmap bitmap)
    {
        super(bitmap);
        
        _cropBox = null;
    }
    
    public synchronized void setCropBox(Rect cropBox)
    {
        this._cropBox = cropBox;
    }
    
    public synchronized Rect getCropBox()
    {
        return _cropBox;
    }
}
