package ch.lorleto.cr7_01.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * The creator holds the first reference. Each retain needs a matching release, and at zero the
 * bitmap goes to the pool or is recycled. After that, getBitmap returns null.
 */
public class RefCountedBitmap
{
    private final android.graphics.BitmapFactory.Options _options;
    private final BitmapPool _pool;
    private int _referenceCount;
    private Bitmap _bitmap;
    private Rect _viewport;
    private float _scalingFactor;

    public RefCountedBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options, BitmapPool pool)
    {
        _referenceCount = 1;
        _viewport = null;
        _scalingFactor = 1.0f;

        if (bitmap == null)
        {
            throw new NullPointerException("Must pass in a non-null bitmap!");
        }

        _bitmap = bitmap;
        _options = options;
        _pool = pool;
    }

    public RefCountedBitmap(Bitmap bitmap)
    {
        this(bitmap, null, null);
    }

    public synchronized Bitmap getBitmap()
    {
        return _bitmap;
    }

    public synchronized void retain()
    {
        _referenceCount++;
    }

    public synchronized void release()
    {
        // Releasing more times than retained throws instead of going negative.
        if (_referenceCount == 0)
        {
            throw new IllegalStateException(
                    "Cannot release a bitmap that has already reached a reference count of 0!");
        }

        _referenceCount--;
        if (_referenceCount == 0)
        {
            // When the pool accepts the bitmap, the pool owns it and it must not be recycled here.
            // Otherwise it is recycled to free its pixels.
            boolean bitmapAlreadyPooled = (_pool != null && _pool.returnBitmap(_bitmap, _options));
            if (!bitmapAlreadyPooled)
            {
                _bitmap.recycle();
            }
            _bitmap = null;
        }
    }

    /**
     * The viewport defaults to null. Use this method to set it to a Rect representing a sub-region.
     * @param viewport the sub-region, or null
     */
    public void setViewport(Rect viewport)
    {
        _viewport = viewport;
    }

    public Rect getViewport()
    {
        return _viewport;
    }

    /**
     * The scaling factor applied to this bitmap. It defaults to 1.0f, indicating no scaling.
     * @param scalingFactor the scaling factor
     */
    public void setScalingFactor(float scalingFactor)
    {
        _scalingFactor = scalingFactor;
    }

    public float getScalingFactor()
    {
        return _scalingFactor;
    }
}
