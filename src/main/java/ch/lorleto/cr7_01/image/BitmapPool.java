/*
 * Keeps released bitmaps in a list so a decoder can reuse one of exactly the same width and height
 * instead of allocating a new one. getBitmap removes a match from the list, and returnBitmap
 * clears a bitmap, puts it at the front and trims. trimCache walks from the front and recycles
 * whatever would push the running byte total past the cap from setMaxMemoryUsage, so the most
 * recently returned bitmaps survive. All methods lock on the pool.
 */
package ch.lorleto.cr7_01.image;

import android.graphics.Bitmap;
import android.graphics.Color;

import ch.lorleto.cr7_01.foliomodel.Dimension;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class BitmapPool
{
    private List<Bitmap> _bitmaps = new ArrayList<android.graphics.Bitmap>();
    /**
     * With the default cap of 0, trimCache recycles every returned bitmap that has a nonzero byte
     * count.
     */
    private int _maxMemoryUsage = 0;

    public synchronized Bitmap getBitmap(Dimension bitmapDimension)
    {
        return getBitmap(bitmapDimension.width, bitmapDimension.height);
    }

    public synchronized Bitmap getBitmap(int width, int height)
    {
        if (height > BitmapFactory.MAX_BITMAP_SIZE)
        {
            throw new IllegalArgumentException("width and height must be less than "
                    + BitmapFactory.MAX_BITMAP_SIZE);
        }
        Bitmap bitmap = null;
        Iterator<Bitmap> bitmapIterator = _bitmaps.iterator();
        while (bitmapIterator.hasNext())
        {
            Bitmap currentBitmap = bitmapIterator.next();
            if (currentBitmap.getWidth() == width
                    && currentBitmap.getHeight() == height)
            {
                // The match is taken out of the pool, so it is handed out only once until it is
                // returned; the method returns null when no size matches.
                bitmapIterator.remove();
                bitmap = currentBitmap;
                break;
            }
        }
        
        return bitmap;
    }

    public synchronized boolean returnBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options)
    {
        boolean isReturned;
        
        isReturned = true;
        // Bitmaps decoded with a sample size above 1, or passed without options, are refused, and
        // the caller recycles them itself.
        if (bitmap == null || options == null || options.inSampleSize != 1)
        {
            isReturned = false;
        }
        else if (!bitmap.isMutable())
        {
            throw new IllegalArgumentException("Bitmap must be mutable!");
        }

        if (isReturned)
        {
            bitmap.eraseColor(Color.TRANSPARENT);
            // Inserting at the front makes trimCache keep the newest bitmaps first.
            _bitmaps.add(0, bitmap);
            trimCache();
        }

        return isReturned;
    }

    public synchronized void drain()
    {
        Iterator<android.graphics.Bitmap> bitmapIterator = _bitmaps.iterator();
        while (bitmapIterator.hasNext())
        {
            bitmapIterator.next().recycle();
            bitmapIterator.remove();
        }
        System.gc();
    }

    synchronized void setMaxMemoryUsage(int maxMemoryUsage)
    {
        _maxMemoryUsage = maxMemoryUsage;
        trimCache();
    }

    synchronized long getRetainedByteCount()
    {
        long byteCount = 0;
        for (Bitmap bitmap : _bitmaps)
        {
            byteCount += bitmap.getByteCount();
        }
        return byteCount;
    }
    
    private synchronized void trimCache()
    {
        int bytesReserved = 0;
        Iterator<Bitmap> bitmapIterator = _bitmaps.iterator();
        while (bitmapIterator.hasNext())
        {
            Bitmap currentBitmap = bitmapIterator.next();
            int bitmapByteCount = currentBitmap.getByteCount();

            // With a 32MB cap and bitmaps of 20MB, 20MB and 8MB, the first is kept (20MB), the
            // second is recycled (40MB > 32MB), and the third is kept (28MB).
            if (bytesReserved + bitmapByteCount <= _maxMemoryUsage)
            {
                bytesReserved += bitmapByteCount;
            }
            else
            {
                currentBitmap.recycle();
                bitmapIterator.remove();
            }
        }
    }
}
