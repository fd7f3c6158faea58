/*
 * Reports failed metadata retrieval with one of four codes and an empty internal message. Every
 * code, from NETWORK_ERROR to UNKNOWN_ERROR, maps to the same generic download-error string, so
 * the code does not change what the user sees.
 */
package ch.lorleto.cr7_01.library.operation.exceptions;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.ViewerException;

public class MetadataRetrievalFailedException extends ViewerException
{
    public static final int NETWORK_ERROR = 12;
    public static final int INTERNAL_SERVER_ERROR = 22;
    public static final int PARSE_ERROR = 32;
    public static final int UNKNOWN_ERROR = 42;

    private static final long serialVersionUID = 1L;

    /**
     * The message is always empty; the error code is the only detail carried.
     */
    public MetadataRetrievalFailedException(int errorCode)
    {
        super(errorCode, "");
    }

    public MetadataRetrievalFailedException()
    {
        this(MetadataRetrievalFailedException.UNKNOWN_ERROR);
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        return MainApplication.getResourceString(R.string.download_error_unknown);
    }
}
