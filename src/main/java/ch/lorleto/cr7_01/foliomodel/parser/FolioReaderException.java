package ch.lorleto.cr7_01.foliomodel.parser;

/**
 * A folio or article manifest that cannot be read: not XML, or missing what the model needs.
 */
public class FolioReaderException extends Exception {

	private static final long serialVersionUID = 1L;

	public FolioReaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
