/*
 * Reports a failed section download that may gather several underlying failures. With exactly one
 * failure it becomes the cause; with more, each is printed after the main stack trace under a
 * "Suppressed:" label. For single- or multi-part problems the user-facing message comes from the
 * first collected PartDownloadException that has one.
 */
package ch.lorleto.cr7_01.library.operation.exceptions;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.ViewerException;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;

public class SectionDownloadException extends ViewerException
{
    public static final int NETWORK_EXCEPTION = 11;
    public static final int SD_FILESYSTEM_ERROR = 21;
    public static final int SERVER_PROBLEM = 31;
    public static final int SINGLE_PART_PROBLEM = 41;
    public static final int MULTIPLE_PROBLEMS = 51;

    private static final long serialVersionUID = 1L;

    /**
     * Holds every failure gathered for the section; the collection passed in is stored as given,
     * so later changes by the caller show here.
     */
    private final Collection<Throwable> _throwables;

    public SectionDownloadException(int errorCode, String message, Collection<Throwable> throwables)
    {
        // throwables must not be null. A single element becomes the cause; an empty or
        // multi-element collection leaves the cause null, e.g. three part failures give no cause
        // but all three are kept.
        super(errorCode, message, throwables.size() == 1 ? throwables.iterator().next() : null);

        _throwables = throwables;
    }

    public SectionDownloadException(int errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);

        // A one-element list keeps printing and the message lookup uniform with the collection
        // form; a null cause is still added as an element.
        _throwables = new ArrayList<Throwable>();
        _throwables.add(cause);
    }

    public Collection<Throwable> getThrowables()
    {
        return _throwables;
    }

    @Override
    public void printStackTrace(PrintStream printStream)
    {
        super.printStackTrace(printStream);
        // A single element is already the cause and printed by super, so the extra loop only runs
        // for two or more.
        if (_throwables.size() > 1)
        {
            for (Throwable throwable : _throwables)
            {
                printStream.append("\tSuppressed: ");
                throwable.printStackTrace(printStream);
            }
        }
    }

    @Override
    public void printStackTrace(PrintWriter printWriter)
    {
        // Same rule as the PrintStream form, applied to writers.
        super.printStackTrace(printWriter);
        if (_throwables.size() > 1)
        {
            for (Throwable throwable : _throwables)
            {
                printWriter.append("\tSuppressed: ");
                throwable.printStackTrace(printWriter);
            }
        }
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        String errorMessage;

        switch (getErrorCode())
        {
            case SectionDownloadException.NETWORK_EXCEPTION:
                // No user facing message for this.
                errorMessage = null;
                break;
            case SectionDownloadException.SD_FILESYSTEM_ERROR:
                errorMessage = MainApplication.getResourceString(R.string.download_error_no_free_space);
                break;
            case SectionDownloadException.SERVER_PROBLEM:
                // No user facing message for this.
                errorMessage = null;
                break;
            // Scans the failures in iteration order, skips anything that is not a
            // PartDownloadException or yields null, and stops at the first text; e.g.
            // [IOException, part NETWORK_EXCEPTION, part INVALID_MD5] gives the MD5 mismatch
            // string. If none qualify the result stays null.
            case SectionDownloadException.MULTIPLE_PROBLEMS:
            case SectionDownloadException.SINGLE_PART_PROBLEM:
                PartDownloadException pde;
                errorMessage = null;
                for (Throwable throwable : _throwables)
                {
                    if (throwable instanceof PartDownloadException)
                    {
                        pde = (PartDownloadException) throwable;
                        if ((errorMessage = pde.getUserFacingErrorMessage()) != null)
                        {
                            break;
                        }
                    }
                }
                break;
            default:
                errorMessage = null;
                break;
        }

        return errorMessage;
    }
}
