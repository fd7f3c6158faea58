/*
 * Signals failures while downloading a folio, with codes from 701 to 709, and maps each code to a
 * localized message resource for display. A null result means there is no text to show for that
 * code, as for DOWNLOAD_COMPLETE_NOT_ACCEPTED and any code not listed in the switch.
 */
package ch.lorleto.cr7_01.library.operation.exceptions;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.ViewerException;

public class FolioDownloadException extends ViewerException
{
    public static final int APP_VERSION_NOT_SUPPORTED = 701;
    public static final int DOWNLOAD_COMPLETE_NOT_ACCEPTED = 702;
    public static final int DOWNLOAD_VERIFICATION_FAILED = 703;
    public static final int ENTITLEMENT_VERFICATION_FAILED = 704;
    // App has insufficient storage space for the download.
    public static final int NOT_ENOUGH_SPACE_TO_DOWNLOAD = 706;
    public static final int EXTERNAL_STORAGE_MISSING = 707;
    public static final int EXTERNAL_STORAGE_ERROR = 708;
    public static final int FOLIO_FORMAT_VERSION_NOT_SUPPORTED = 709;

    private static final long serialVersionUID = 1L;

    /**
     * Both constructors only pass through to ViewerException; the form with a cause keeps the
     * underlying exception for stack traces.
     */
    public FolioDownloadException(int errorCode, String message)
    {
        super(errorCode, message);
    }

    public FolioDownloadException(int errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        String errorMessage;

        switch (getErrorCode())
        {
            case FolioDownloadException.APP_VERSION_NOT_SUPPORTED:
                errorMessage = MainApplication.getResourceString(R.string.download_error_app_version);
                break;
            // This code yields null, so callers get no user text for it, the same outcome as the
            // default branch.
            case FolioDownloadException.DOWNLOAD_COMPLETE_NOT_ACCEPTED:
                errorMessage = null;
                break;
            case FolioDownloadException.ENTITLEMENT_VERFICATION_FAILED:
                errorMessage = MainApplication.getResourceString(R.string.download_error_no_entitlement);
                break;
            case FolioDownloadException.DOWNLOAD_VERIFICATION_FAILED:
                errorMessage = MainApplication.getResourceString(R.string.download_error_no_fulfillments);
                break;
            // Lack of space shares the no-free-space string with the SD filesystem errors of part
            // and section downloads, so the user sees one wording for all three.
            case FolioDownloadException.NOT_ENOUGH_SPACE_TO_DOWNLOAD:
                errorMessage = MainApplication.getResourceString(R.string.download_error_no_free_space);
                break;
            case FolioDownloadException.EXTERNAL_STORAGE_MISSING:
                errorMessage = MainApplication.getResourceString(R.string.download_error_missing_sd_storage);
                break;
            case FolioDownloadException.EXTERNAL_STORAGE_ERROR:
                errorMessage = MainApplication.getResourceString(R.string.download_error_storage_error);
                break;
            case FolioDownloadException.FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
                errorMessage = MainApplication.getResourceString(R.string.download_error_folio_format_version);
                break;
            // Any code outside the listed constants returns null rather than a generic message.
            default:
                errorMessage = null;
                break;
        }

        return errorMessage;
    }
}
