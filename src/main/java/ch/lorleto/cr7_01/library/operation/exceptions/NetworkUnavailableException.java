/*
 * Signals that no network is available; it carries no real error code (-1) and an empty message,
 * and always yields the no-network string.
 */
package ch.lorleto.cr7_01.library.operation.exceptions;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.ViewerException;

public class NetworkUnavailableException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    public NetworkUnavailableException()
    {
        super(-1, "");
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        return MainApplication.getResourceString(R.string.download_error_no_network);
    }
}
