package ch.lorleto.cr7_01.utils.concurrent;

/**
 * Exception to indicate that something was called from a wrong thread.
 */
public class CalledFromWrongThreadException extends RuntimeException
{
	private static final long	serialVersionUID	= -2198043386254966905L;

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public CalledFromWrongThreadException( final String message )
	{
		super( message );
	}
}
