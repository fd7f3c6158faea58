/*
 * Signals failure of one part of a download, from network, filesystem, extraction, state or
 * checksum problems. Only two codes produce text here; SectionDownloadException reads these
 * messages to choose one for a whole section.
 */
package ch.lorleto.cr7_01.library.operation.exceptions;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.ViewerException;

public class PartDownloadException extends ViewerException
{
    public static final int NETWORK_EXCEPTION = 10;
    public static final int INTERNAL_FILESYSTEM_EXCEPTION = 20;
    public static final int EXTRACTION_EXCEPTION = 30;
    public static final int SD_FILESYSTEM_ERROR = 40;
    public static final int INVALID_OPERATION_STATE = 50;
    public static final int INVALID_MD5 = 60;

    private static final long serialVersionUID = 1L;

    public PartDownloadException(int errorCode, String message)
    {
        super(errorCode, message);
    }

    public PartDownloadException(int errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        String errorMessage;

        // SD_FILESYSTEM_ERROR maps to the no-free-space string and INVALID_MD5 to the
        // checksum-mismatch string; NETWORK_EXCEPTION, INTERNAL_FILESYSTEM_EXCEPTION,
        // EXTRACTION_EXCEPTION and INVALID_OPERATION_STATE return null.
        switch (getErrorCode())
        {
            case PartDownloadException.SD_FILESYSTEM_ERROR:
                errorMessage = MainApplication.getResourceString(R.string.download_error_no_free_space);
                break;
            case PartDownloadException.INVALID_MD5:
                errorMessage = MainApplication.getResourceString(R.string.download_error_md5_mismatch);
                break;
            // The default branch is last, so it needs no break.
            default:
                errorMessage = null;
        }

        return errorMessage;
    }
}
