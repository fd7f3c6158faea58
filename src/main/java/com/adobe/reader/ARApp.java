/*
 * Holds process-wide static state and helpers: the Context set by init, a shared bitmap pool, and
 * an injected DeviceUtils used for screen dimensions. init must be called before any method that
 * reaches getAppContext, and close clears the pool and drops the context. The memory helpers
 * measure the current Dalvik PSS through ActivityManager and derive a heap limit once from the
 * device memory class, both in kilobytes.
 */
package com.adobe.reader;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import ch.lorleto.cr7_01.foliomodel.Dimension;
import ch.lorleto.cr7_01.utils.DeviceUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;

public class ARApp {

    private static final String NEXUS_7 = "Nexus 7";

    private static final int HONEYCOMB = 11;
    private static final int ICE_CREAM_SANDWICH = 14;

    // for pre-Honeycomb devices we limit the heap to 70% of the maximum heap size
    private static final double PRE_HONEYCOMB_MAX_HEAP_LIMIT = 0.7;

    // for Honeycomb and above devices, we limit the heap to 80% of the maximum heap size
    private static final double POST_HONEYCOMB_MAX_HEAP_LIMIT = 0.8;


    // Application bitmap pool.
    private static ARBitmapPool _bitmapPool = new ARBitmapPool();

    /**
     * Filled by ARApp$$StaticInjection.inject and null until that runs.
     */
    @Inject static DeviceUtils _deviceUtils;

    /**
     * Set by init and cleared by close; getAppContext treats null as not initialised.
     */
    private static Context _context = null;

    // Maximum heap limit, calculated once as a certain percentage of the maximum heap memory
    // and then reused in any calculations regarding heap size.
    private static double sMaxHeapLimit = 0;

    public static void init(Context context) {
        _context = context;
    }

    /**
     * Empties the shared bitmap pool before dropping the context; the pool object itself is kept
     * and reused if init is called again.
     */
    public static void close() {
        _bitmapPool.clear();
        _context = null;
    }

    /**
     * Returns null and logs an error before init or after close; callers in this class dereference
     * the result directly.
     */
    public static final Context getAppContext() {
        if (_context == null) {
            Log.e("ARApp", "NULL context");
            return null;
        }
        return _context.getApplicationContext();
    }

    public static boolean checkAndUpdateFirstLaunch() {
        return false;
    }

    /**
     * Returns this process's memory use in kilobytes of PSS, queried for its own pid through
     * ActivityManager; needs a context from init.
     */
    public static int getCurrentMemoryUsage() {
        int memUsage;
        int pid[] = new int[1];

        pid[0] = android.os.Process.myPid();

        ActivityManager activityManager = (ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo memInfoArray[] = activityManager.getProcessMemoryInfo(pid);

        // From ICS on only Dalvik PSS is counted; before that, native PSS is subtracted from the
        // total, leaving Dalvik plus other PSS.
        if (runningOnICSOrAbove())
            memUsage = memInfoArray[0].dalvikPss;
        else
            memUsage = memInfoArray[0].getTotalPss() - memInfoArray[0].nativePss;

        Log.d("ARApp.getCurrentMemoryUsage", "memUsage = " + memUsage +
                "  dalvikPss = " + memInfoArray[0].dalvikPss +
                "  otherPss = " + memInfoArray[0].otherPss +
                "  nativePss = " + memInfoArray[0].nativePss +
                "  totalPss = " + memInfoArray[0].getTotalPss());

        return memUsage;
    }

    public static boolean runningOnHoneycombOrAbove() {
        return Build.VERSION.SDK_INT >= HONEYCOMB;
    }

    public static boolean isNexus7() {
        return Build.MODEL.equalsIgnoreCase(NEXUS_7);
    }

    public static void setViewModePreference(int mode) {
    }

    public static int getViewModePreference() {
        return 2;
    }

    //--------------------------------------------------------------------------------------------//

    public static ARBitmapPool getBitmapPool(){
        return _bitmapPool;
    }

    //--------------------------------------------------------------------------------------------//

    public static void setNightModePreference(boolean nightMode) {
    }

    public static boolean getNightModePreference() {
        return false;
    }

    //--------------------------------------------------------------------------------------------//

    public static double getMaxHeapLimit(){
        // Zero marks the limit as not yet computed, so the memory class lookup and its logging
        // happen once; a computed zero would repeat them on each call.
        if (ARApp.sMaxHeapLimit == 0){
            int actualMemoryClass = getMemoryClass();

            if (ARApp.runningOnHoneycombOrAbove()) {
                // Memory class is in megabytes and times 1024 gives kilobytes to match PSS; a
                // class of 64 gives 64 * 1024 * 0.8 = 52428.8.
                sMaxHeapLimit = actualMemoryClass * 1024 * POST_HONEYCOMB_MAX_HEAP_LIMIT;
            } else {
                sMaxHeapLimit = actualMemoryClass * 1024 * PRE_HONEYCOMB_MAX_HEAP_LIMIT;
            }

            Log.d("MemoryLog ARApp.getMaxHeapLimit", "Actual heap limit = " + actualMemoryClass
                    + "  maxHeapLimit = " + sMaxHeapLimit + "  API level = " + Build.VERSION.SDK_INT);
        }

        return sMaxHeapLimit;
    }

    /**
     * Returns the large memory class on Honeycomb and above, and the normal memory class on older
     * levels or when the reflective call throws any of the caught exceptions.
     */
    private static int getMemoryClass() {
        ActivityManager activityManager = (ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = activityManager.getMemoryClass();
        int largeMemoryClass = 0;

        if (ARApp.runningOnHoneycombOrAbove()) {
            // getLargeMemoryClass is looked up by reflection so older API levels still load this class
            try {
                Method getLargeMemoryClassMethod =
                        ActivityManager.class.getMethod("getLargeMemoryClass");
                largeMemoryClass =
                        (Integer) getLargeMemoryClassMethod.invoke(activityManager);
            } catch (NoSuchMethodException nsme) {
                largeMemoryClass = memoryClass;
            } catch (IllegalArgumentException iae) {
                largeMemoryClass = memoryClass;
            } catch (IllegalAccessException ise) {
                largeMemoryClass = memoryClass;
            } catch (InvocationTargetException ite) {
                largeMemoryClass = memoryClass;
            }
        } else {
            largeMemoryClass = memoryClass;
        }
        Log.d("MemoryLog ARApp.getMemoryClass", "Memory class = " + memoryClass +
                "  Large memory class = " + largeMemoryClass);

        return largeMemoryClass;
    }

    public static boolean runningOnICSOrAbove() {
        return Build.VERSION.SDK_INT >= ICE_CREAM_SANDWICH;
    }

    public static Dimension getDeviceScreenDimension() {
        // Delegates to the injected DeviceUtils, so injection must have run before this call.
        return _deviceUtils.getUsableScreenDimensions();
    }
}
