/*
 * Carries a purchasing failure with a fixed error code of -1 and an optional alert message
 * resource id, where 0 means none was given.
 */
package ch.lorleto.cr7_01.library.operation.exceptions;

import ch.lorleto.cr7_01.ViewerException;

public class PurchasingException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    private final int _alertMessageId;

    public PurchasingException(String message)
    {
        this(message, 0);
    }

    public PurchasingException(int alertMessageId)
    {
        this(null, alertMessageId);
    }

    public PurchasingException(String message, int alertMessageId)
    {
        // A null message, as from the id-only constructor, is replaced by "Unknown purchasing
        // exception".
        super(-1, message == null ? "Unknown purchasing exception" : message);
        _alertMessageId = alertMessageId;
    }

    public int getAlertMessageId()
    {
        return _alertMessageId;
    }
}
