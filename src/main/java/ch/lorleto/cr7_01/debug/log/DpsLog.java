package ch.lorleto.cr7_01.debug.log;

import android.util.Log;
import android.widget.Toast;

import ch.lorleto.cr7_01.MainApplication;

import java.util.Locale;

/**
 * This class wraps the android LogCat for the most part, allowing us to funnel all logging through
 * a common interface layer with per-category filtering.
 * 
 * In order to log anything using this mechanism, clients must provide a category, so that messages
 * are tagged per system (e.g. all messages in file downloading would show up with a category
 * of DOWNLOAD).
 * 
 * Here is an example of how to use this:
 * 
 * 1.) Create a DpsLogCategory object, by adding a new TAG name into the enum.
 * 
 * 2.) Log your messages as follows:
 * 
 * <pre>
 * DpsLog.i(DpsLogCategory.MY_NEW_CATEGORY, "here is a quick message");
 * </pre>
 * 
 * Debug and verbose messages are not written out.
 */
public final class DpsLog
{
    /**
     * The debug and verbose variants check the category but write nothing, so their output is
     * dropped whether or not the category is enabled. Callers still build and box the arguments.
     */
    public static void d(final DpsLogCategory category, final String format, final Object... args) {
        if (category.isEnabled()) {
        }
    }

    public static void i(final DpsLogCategory category, final String format, final Object... args) {
        if (category.isEnabled()) {
            Log.i(category.getTag(), createFormattedString(format, args));
        }
    }

    public static void w(final DpsLogCategory category, final String format, final Object... args) {
        if (category.isEnabled()) {
            Log.w(category.getTag(), createFormattedString(format, args));
        }
    }

    public static void e(final DpsLogCategory category, final String format, final Object... args) {
        if (category.isEnabled()) {
            Log.e(category.getTag(), createFormattedString(format, args));
        }
    }

    public static void wtf(final DpsLogCategory category, final String format, final Object... args) {
        if (category.isEnabled()) {
            Log.wtf(category.getTag(), createFormattedString(format, args));
        }
    }

    public static void v(final DpsLogCategory category, final String format, final Object... args) {
        if (category.isEnabled()) {
        }
    }

    public static void d(final DpsLogCategory category, final Throwable tr, final String format, final Object... args) {
        if (category.isEnabled()) {
        }
    }

    public static void i(final DpsLogCategory category, final Throwable tr, final String format, final Object... args) {
        if (category.isEnabled()) {
            Log.i(category.getTag(), createFormattedString(format, args), tr);
        }
    }

    public static void w(final DpsLogCategory category, final Throwable tr, final String format, final Object... args) {
        if (category.isEnabled()) {
            Log.w(category.getTag(), createFormattedString(format, args), tr);
        }
    }

    public static void e(final DpsLogCategory category, final Throwable tr, final String format, final Object... args) {
        if (category.isEnabled()) {
            Log.e(category.getTag(), createFormattedString(format, args), tr);
        }
    }

    public static void wtf(final DpsLogCategory category, final Throwable tr, final String format, final Object... args) {
        if (category.isEnabled()) {
            Log.wtf(category.getTag(), createFormattedString(format, args), tr);
        }
    }

    public static void v(final DpsLogCategory category, final Throwable tr, final String format, final Object... args) {
        if (category.isEnabled()) {
        }
    }

    public static void d(final DpsLogCategory category, final Throwable tr) {
        if (category.isEnabled()) {
        }
    }

    public static void i(final DpsLogCategory category, final Throwable tr) {
        if (category.isEnabled()) {
            // The empty message keeps the throwable overload while logging only the stack trace.
            Log.i(category.getTag(), "", tr);
        }
    }

    public static void w(final DpsLogCategory category, final Throwable tr) {
        if (category.isEnabled()) {
            Log.w(category.getTag(), tr);
        }
    }

    public static void e(final DpsLogCategory category, final Throwable tr) {
        if (category.isEnabled()) {
            Log.e(category.getTag(), "", tr);
        }
    }

    public static void wtf(final DpsLogCategory category, final Throwable tr) {
        if (category.isEnabled()) {
            Log.wtf(category.getTag(), tr);
        }
    }

    public static void v(final DpsLogCategory category, final Throwable tr) {
        if (category.isEnabled()) {
        }
    }

    public static void toast(final DpsLogCategory category, final Throwable tr, final String format, final Object... args) {
        // Only the toast variants accept a null category. The other methods call isEnabled on it
        // directly and would throw.
        if (category != null && category.isEnabled()) {
            String logString = null;
            if (format != null) {
                logString = createFormattedString(format, args);
            }

            Log.w(category.getTag(), logString, tr);

            String exceptionString = "null";
            if (tr != null) {
                exceptionString = tr.toString();
            }

            // String concatenation turns a null logString into the text "null". Toast.makeText
            // throws when called from a thread without a Looper.
            Toast.makeText(MainApplication.getAppContext(), logString + ": " + exceptionString, Toast.LENGTH_LONG).show();
        }
    }

    public static void toast(final DpsLogCategory category, final Throwable tr) {
        if (category != null && category.isEnabled()) {
            Log.w(category.getTag(), tr);

            if (tr != null) {
                Toast.makeText(MainApplication.getAppContext(), tr.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void toast(final DpsLogCategory category, final String format, final Object... args) {
        if (category != null && category.isEnabled()) {
            String logString = null;
            if (format != null) {
                logString = createFormattedString(format, args);
            }

            // The platform log throws on a null message, so with no format nothing is written.
            if (logString != null) {
                Log.w(category.getTag(), logString);
                Toast.makeText(MainApplication.getAppContext(), logString, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A bad format or mismatched arguments yield the exception text instead of throwing, so
     * logging never breaks the caller. Locale.US keeps output fixed: %f prints 1.500000, never
     * 1,500000.
     */
    private static String createFormattedString(final String format, final Object... args) {
        String debugStatement;

        try {
            debugStatement = String.format(Locale.US, format, args);
        }
        catch (final Exception ex) {
            debugStatement = ex.toString();
        }

        return debugStatement;
    }

    private DpsLog() {
        // prevent this class from being instantiated
    }
}
