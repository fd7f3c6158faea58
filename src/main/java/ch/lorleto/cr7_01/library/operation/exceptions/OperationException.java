/*
 * Signals misuse of an operation's lifecycle, such as completing twice (900) or acting in an
 * invalid state (901); it declares no user-facing text of its own.
 */
package ch.lorleto.cr7_01.library.operation.exceptions;

import ch.lorleto.cr7_01.ViewerException;

public class OperationException extends ViewerException
{
    public static final int DOUBLE_COMPLETION = 900;
    public static final int INVALID_OPERATION_STATE = 901;

    private static final long serialVersionUID = 1L;

    public OperationException(int errorCode, String message)
    {
        super(errorCode, message);
    }
}
