/*
 * Answers questions about the screen, orientation, memory and app package by reading the injected
 * Context's resources, system services and package manager on every call. Nothing is cached, so
 * each answer reflects the device as it is when called. The display-space methods derive
 * fixed-orientation sizes from the current screen size, and getDefaultOrientation combines the
 * current orientation with the display rotation.
 */
package ch.lorleto.cr7_01.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.Dimension;
import ch.lorleto.cr7_01.foliomodel.SupportedOrientations;
import ch.lorleto.cr7_01.model.Orientation;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Facts about the device and this app's package: screen, orientation, memory, ids and versions.
 */
@Singleton
public class DeviceUtils {

    /**
     * Coarse bucket of the per-app heap limit, chosen in getMemoryProfile.
     */
    public enum MemoryProfile {
        LOW,
        MEDIUM,
        HIGH
    }

    private final Context _context;

    @Inject
    public DeviceUtils(Context context) {
        _context = context;
    }

    /**
     * The screen size in the current orientation, in pixels.
     */
    public Dimension getUsableScreenDimensions() {
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        return new Dimension(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The width is the shorter side and the height the longer, whatever the current orientation: a
     * 1920x1080 landscape screen gives 1080x1920.
     */
    public Dimension getPortraitDisplaySpace() {
        Dimension screen = getUsableScreenDimensions();
        return new Dimension(Math.min(screen.width, screen.height), Math.max(screen.width, screen.height));
    }

    /**
     * Mirror of getPortraitDisplaySpace: the longer side becomes the width.
     */
    public Dimension getLandscapeDisplaySpace() {
        Dimension screen = getUsableScreenDimensions();
        return new Dimension(Math.max(screen.width, screen.height), Math.min(screen.width, screen.height));
    }

    /**
     * Any configuration other than landscape, including square or undefined, counts as portrait.
     */
    public Orientation getCurrentOrientation() {
        return _context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /**
     * The rotation of the screen from its natural orientation: Surface.ROTATION_0 to ROTATION_270.
     */
    public int getCurrentRotation() {
        return ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    /**
     * The device's natural orientation, the one at rotation 0.
     */
    public Orientation getDefaultOrientation() {
        int rotation = getCurrentRotation();
        Orientation current = getCurrentOrientation();
        // At 0 or 180 degrees the screen shows its natural orientation, and at 90 or 270 the two
        // are swapped. For example, a device showing landscape at ROTATION_90 is naturally
        // portrait.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            return current;
        }
        return current == Orientation.LANDSCAPE ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
    }

    /**
     * Requests the orientations the activity may take. Returns false, and changes nothing, when the
     * manifest fixes the activity's orientation.
     */
    public boolean setRequestedOrientation(Activity activity, SupportedOrientations orientations) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            // A fixed manifest orientation wins. If the activity info cannot be found, the failure
            // is only logged and the request still goes ahead.
            if (info.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.w(DpsLogCategory.ACTIVITY, e);
        }
        int requested;
        // The sensor variants let the device flip between the two portrait or the two landscape
        // directions. Any other SupportedOrientations value releases the lock.
        switch (orientations) {
            case PORTRAIT_ONLY:
                requested = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                break;
            case LANDSCAPE_ONLY:
                requested = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                break;
            default:
                requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
        }
        activity.setRequestedOrientation(requested);
        return true;
    }

    public MemoryProfile getMemoryProfile() {
        // The memory class is the per-app heap limit in megabytes: below 64 is LOW, 64 to 127
        // MEDIUM, 128 and up HIGH. For example, 96 gives MEDIUM.
        int memoryClassMb = ((ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        if (memoryClassMb < 64) {
            return MemoryProfile.LOW;
        }
        return memoryClassMb < 128 ? MemoryProfile.MEDIUM : MemoryProfile.HIGH;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getApplicationId() {
        return _context.getPackageName();
    }

    /**
     * The app's version name from the manifest, "" when it has none.
     */
    public String getMarketingVersion() {
        try {
            // versionName is null when the manifest sets none, hence the check.
            String versionName = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The version of a release build; "" for a development (debuggable) build.
     */
    public String getClientVersion() {
        // FLAG_DEBUGGABLE mirrors the manifest's debuggable attribute.
        boolean debuggable = (_context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return debuggable ? "" : getMarketingVersion();
    }
}
