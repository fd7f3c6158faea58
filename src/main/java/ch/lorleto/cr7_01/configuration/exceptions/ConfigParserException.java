/*
 * Checked exception for configuration parsing failures, built from either a cause or a message.
 */
package ch.lorleto.cr7_01.configuration.exceptions;

public class ConfigParserException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigParserException(Throwable throwable) {
		super(throwable);
	}
	
	public ConfigParserException(String detailMessage)
	{
		super(detailMessage);
	}
}
