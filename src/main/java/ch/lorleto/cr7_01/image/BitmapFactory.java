package ch.lorleto.cr7_01.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.Dimension;
import ch.lorleto.cr7_01.utils.DeviceUtils;
import ch.lorleto.cr7_01.utils.FileUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds RefCountedBitmaps that reuse same-sized bitmaps from a BitmapPool. Decoded bitmaps are
 * mutable so they can go back to the pool. File decodes are downsampled so neither side exceeds
 * MAX_BITMAP_SIZE.
 */
@Singleton
public class BitmapFactory
{
    /**
     * Computed once at class load from the system display metrics, so later display changes are
     * not reflected.
     */
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    /**
     * Zero lets the pool keep nothing, so every returned bitmap is recycled at once.
     */
    static final int LOW_MAX_MEMORY_USAGE = 0;
    static final int MEDIUM_MAX_MEMORY_USAGE = 33554432; // 32MB
    /**
     * Holds exactly four 2048x2048 ARGB_8888 bitmaps (4 x 16,777,216 bytes).
     */
    static final int HIGH_MAX_MEMORY_USAGE = 67108864; // 64MB

    private final BitmapPool _bitmapPool;

    @Inject
    FileUtils _fileUtils;

    @Inject
    static DeviceUtils _deviceUtils;

    public BitmapFactory(final BitmapPool bitmapPool)
    {
        _bitmapPool = bitmapPool;
        // Reads the static _deviceUtils, so static injection must have run before any instance is
        // built.
        DeviceUtils.MemoryProfile memoryProfile = _deviceUtils.getMemoryProfile();
        switch (memoryProfile)
        {
            case LOW:
                _bitmapPool.setMaxMemoryUsage(LOW_MAX_MEMORY_USAGE);
                break;
            case MEDIUM:
                _bitmapPool.setMaxMemoryUsage(MEDIUM_MAX_MEMORY_USAGE);
                break;
            case HIGH:
                _bitmapPool.setMaxMemoryUsage(HIGH_MAX_MEMORY_USAGE);
                break;
            default:
                throw new IllegalStateException("Unsupported memory profile: " + memoryProfile);
        }
    }

    @Inject
    public BitmapFactory()
    {
        this(new BitmapPool());
    }

    /**
     * Decode {@code fileName} into a RefCountedBitmap.
     * 
     * @param fileName the path of the image to be decoded.
     * @return a RefCountedBitmap holding the bitmap, or {@code null} if the image could not be decoded.
     */
    public RefCountedBitmap decodeFile(String fileName)
    {
        String normalizedFileName = _fileUtils.normalizeUnicodeInFilePath(fileName);

        // This first pass reads only the bounds; the second decode below reads the pixels.
        Dimension bitmapDimensions = getDimensions(normalizedFileName);
        int inSampleSize = getMimimumInSampleSize(bitmapDimensions);

        // Integer division truncates, so 5000x3001 with sample size 4 gives 1250x750. The pool is
        // searched with these sizes, and only an exact match is reused.
        bitmapDimensions = getScaledDimensions(bitmapDimensions, inSampleSize);
        // A null pooled bitmap leaves inBitmap unset, so the decoder allocates a fresh bitmap.
        android.graphics.BitmapFactory.Options options = createOptionsToRecycle(_bitmapPool.getBitmap(bitmapDimensions), inSampleSize);

        Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(normalizedFileName, options);
        return (bitmap != null) ? new RefCountedBitmap(bitmap, options, _bitmapPool) : null;
    }

    /**
     * Decode {@code imageData} into a RefCountedBitmap.
     * 
     * @param imageData    the array holding the image data.
     * @param offset       the index of the first byte of data.
     * @param length       the number of bytes of data to decode.
     * @return a RefCountedBitmap holding the data, or {@code null} if the image could not be decoded.
     */
    public RefCountedBitmap decodeByteArray(byte[] imageData, int offset, int length)
    {
        // There is no downsampling here, so an image taller than MAX_BITMAP_SIZE makes the pool
        // lookup throw IllegalArgumentException. Sample size 1 lets the bitmap rejoin the pool on
        // release.
        android.graphics.BitmapFactory.Options options = createOptionsToRecycle(getPooledBitmap(imageData, offset, length), 1);

        Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(imageData, offset, length, options);
        return (bitmap != null) ? new RefCountedBitmap(bitmap, options, _bitmapPool) : null;
    }

    /**
     * Decode {@code resId} into a RefCountedBitmap.
     * 
     * @param resources the application's resources.
     * @param resId     the resource ID of the desired bitmap.
     * @return a RefCountedBitmap holding the data, or {@code null} if the resource could not be decoded.
     */
    public RefCountedBitmap decodeResource(Resources resources, int resId)
    {
        // Same height limit and pooling rule as decodeByteArray.
        android.graphics.BitmapFactory.Options options = createOptionsToRecycle(getPooledBitmap(resources, resId), 1);

        Bitmap bitmap = android.graphics.BitmapFactory.decodeResource(resources, resId, options);
        return (bitmap != null) ? new RefCountedBitmap(bitmap, options, _bitmapPool) : null;
    }

    /**
     * Determine the minimum power-of-two factor to scale an image down so that the width and height are both no
     * larger than {@link #MAX_BITMAP_SIZE}.
     * 
     * @param bitmapDimensions the original dimensions of the image.
     * @return the minimum scaling factor
     */
    public int getMimimumInSampleSize(Dimension bitmapDimensions)
    {
        int inSampleSize;
        if (bitmapDimensions.width > MAX_BITMAP_SIZE || bitmapDimensions.height > MAX_BITMAP_SIZE)
        {
            int factor;
            // Only the larger side decides the factor; for a square image either branch gives the
            // same result.
            if (bitmapDimensions.width > bitmapDimensions.height)
            {
                factor = (int) Math.ceil((double) bitmapDimensions.width / (double) MAX_BITMAP_SIZE);
            }
            else
            {
                factor = (int) Math.ceil((double) bitmapDimensions.height / (double) MAX_BITMAP_SIZE);
            }

            // Rounds the factor up to a power of two. With MAX_BITMAP_SIZE 2048 and a 5000x3000
            // image, the factor is ceil(5000/2048) = 3. log2(3) = 1.58 rounds up to 2, so
            // inSampleSize is 4.
            inSampleSize = (int) Math.pow(2f,
                    (int) Math.ceil(Math.log(factor) / Math.log(2f)));
        }
        else
        {
            inSampleSize = 1;
        }

        return inSampleSize;
    }

    /**
     * Determine the dimensions of a scaled image.
     * 
     * @param bitmapDimensions a Dimension object representing the original dimensions of the image.
     * @param inSampleSize     the factor to scale down the image to.
     * @throws IllegalArgumentException when {@code inSampleSize} is less than 1.
     * @return a Dimension object representing the scaled dimensions.
     */
    public Dimension getScaledDimensions(Dimension bitmapDimensions, int inSampleSize)
    {
        Dimension scaledDimensions;

        if (inSampleSize < 1)
        {
            throw new IllegalArgumentException("inSample size must be greater than 0");
        }

        if (inSampleSize == 1)
        {
            // Returns the same Dimension instance, not a copy.
            scaledDimensions = bitmapDimensions;
        }
        else
        {
            scaledDimensions = new Dimension(bitmapDimensions.width / inSampleSize, bitmapDimensions.height
                    / inSampleSize);
        }

        return scaledDimensions;
    }

    /**
     * Scale a bitmap to the desired size.
     * 
     * @param bitmap        an internal bitmap created by BitmapFactory.
     * @param desiredWidth  the desired width
     * @param desiredHeight the desired height
     * @return the scaled bitmap, or {@code bitmap} if it already matches the desired dimensions.
     */
    public RefCountedBitmap createScaledBitmap(final RefCountedBitmap bitmap, int desiredWidth,
            int desiredHeight)
    {
        RefCountedBitmap scaledBitmap;
        Canvas canvas;
        Paint paint;
        android.graphics.Bitmap internalBitmap;
        int width;
        int height;

        internalBitmap = bitmap.getBitmap();
        width = internalBitmap.getWidth();
        height = internalBitmap.getHeight();

        if (desiredWidth == width && desiredHeight == height)
        {
            // Returns the same instance without a retain, so the caller releases it once, not once
            // per reference.
            scaledBitmap = bitmap;
        }
        else
        {
            // Throws IllegalArgumentException when desiredHeight exceeds MAX_BITMAP_SIZE.
            android.graphics.Bitmap scaledInternalBitmap = _bitmapPool.getBitmap(desiredWidth, desiredHeight);
            if (scaledInternalBitmap == null)
            {
                scaledInternalBitmap = android.graphics.Bitmap.createBitmap(desiredWidth, desiredHeight,
                        android.graphics.Bitmap.Config.ARGB_8888);
            }

            canvas = new Canvas();
            paint = new Paint();
            // Filtering smooths the resampled pixels.
            paint.setFilterBitmap(true);

            canvas.setBitmap(scaledInternalBitmap);
            canvas.drawBitmap(internalBitmap, null, new Rect(0, 0, desiredWidth, desiredHeight), paint);

            // Null options make returnBitmap refuse this bitmap, so on its final release it is
            // recycled rather than pooled. The source bitmap is not released here.
            scaledBitmap = new RefCountedBitmap(scaledInternalBitmap, null, _bitmapPool);
        }

        return scaledBitmap;
    }

    /**
     * Release all cached bitmaps held by the pool.
     */
    public void releaseResources()
    {
        // Only bitmaps sitting in the pool are recycled; bitmaps still held by RefCountedBitmaps
        // are untouched.
        _bitmapPool.drain();
    }

    private android.graphics.Bitmap getPooledBitmap(byte[] imageData, int offset, int length)
    {
        return _bitmapPool.getBitmap(getDimensions(imageData, offset, length));
    }

    private android.graphics.Bitmap getPooledBitmap(Resources resources, int resId)
    {
        return _bitmapPool.getBitmap(getDimensions(resources, resId));
    }

    private Dimension getDimensions(String filename)
    {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // With inJustDecodeBounds set, the decoder fills outWidth and outHeight without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(filename, options);

        return new Dimension(options.outWidth, options.outHeight);
    }

    private Dimension getDimensions(byte[] imageData, int offset, int length)
    {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(imageData, offset, length, options);

        return new Dimension(options.outWidth, options.outHeight);
    }

    private Dimension getDimensions(Resources resources, int resId)
    {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeResource(resources, resId, options);

        return new Dimension(options.outWidth, options.outHeight);
    }

    private android.graphics.BitmapFactory.Options createOptionsToRecycle(android.graphics.Bitmap bitmap, int inSampleSize)
    {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inBitmap = bitmap;
        // These options stay with the RefCountedBitmap. Any sample size other than 1 keeps the
        // bitmap out of the pool on release.
        options.inSampleSize = inSampleSize;
        // Required because BitmapPool.returnBitmap throws on immutable bitmaps.
        options.inMutable = true;

        return options;
    }

    @SuppressWarnings("deprecation")
    private static int getMaxBitmapSize()
    {
        int maxSize;
        int largestDimension;
        DisplayMetrics displayMetrics;

        // For example, a 1920x1080 display gives 2048 and a 2560x1600 display gives 4096.
        maxSize = 2048;
        displayMetrics = Resources.getSystem().getDisplayMetrics();
        largestDimension = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);

        if (largestDimension > 2048)
        {
            if (largestDimension > 2048 && largestDimension <= 4096)
            {
                maxSize = 4096;
            }
            else
            {
                // Displays larger than 4096 pixels are logged as an error but still capped at
                // 4096.
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)",
                        largestDimension);
                maxSize = 4096;
            }
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxSize);
        return maxSize;
    }
}
