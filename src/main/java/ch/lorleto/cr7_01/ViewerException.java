package ch.lorleto.cr7_01;

/**
 * Base of the viewer's checked errors: an error code, and whether retrying later may succeed.
 */
public class ViewerException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int _errorCode;

    /** True when the failure may go away by itself, e.g. a server that could not be reached. */
    public boolean temporary;

    public ViewerException(int errorCode, String message) {
        this(errorCode, message, null);
    }

    public ViewerException(int errorCode, String message, Throwable cause) {
        this(errorCode, message, cause, false);
    }

    public ViewerException(int errorCode, String message, Throwable cause, boolean temporary) {
        super(message, cause);
        _errorCode = errorCode;
        this.temporary = temporary;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    /**
     * The text to show the user. Subclasses return a localized message.
     */
    public String getUserFacingErrorMessage() {
        return getMessage();
    }
}
