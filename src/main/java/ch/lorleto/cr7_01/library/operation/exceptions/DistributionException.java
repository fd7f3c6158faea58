/*
 * Wraps a failed distribution request together with its URL and response code, which are appended
 * to the message, and maps the error code to a localized user-facing string.
 */
package ch.lorleto.cr7_01.library.operation.exceptions;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.ViewerException;

import java.net.URL;

public class DistributionException extends ViewerException
{
    public static final int BAD_RESPONSE = 35;
    public static final int UNEXPECTED_CONTENT_TYPE = 45;
    public static final int UNKNOWN_ERROR = 55;
    public static final int INVALID_TICKET = 65;

    private static final long serialVersionUID = 1L;

    private final URL _url;
    private final int _responseCode;

    public DistributionException(int errorCode, String message, Throwable cause, URL url, int responseCode)
    {
        // The message is the caller's text followed directly by "URL: ", the URL text or "Unknown"
        // when url is null, and the code; e.g. "Fetch failed. ", null, 404 gives "Fetch failed.
        // URL: Unknown, ResponseCode: 404".
        super(errorCode, message + "URL: " + (url != null ? url.toString() : "Unknown") + ", ResponseCode: " +
                responseCode, cause);

        _url = url;
        _responseCode = responseCode;
    }

    public URL getUrl()
    {
        return _url;
    }

    public int getResponseCode()
    {
        return _responseCode;
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        String errorMessage;

        // Only INVALID_TICKET has its own string; every other code, including BAD_RESPONSE and
        // UNKNOWN_ERROR, gets the issue-list update error.
        switch (getErrorCode())
        {
            case DistributionException.INVALID_TICKET:
                errorMessage = MainApplication.getResourceString(R.string.update_error_invalid_ticket);
                break;
            default:
                errorMessage = MainApplication.getResourceString(R.string.update_error_issue_list);
                break;
        }

        return errorMessage;
    }
}
