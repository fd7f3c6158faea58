package ch.lorleto.cr7_01.entitlement.exceptions;

import ch.lorleto.cr7_01.ViewerException;

/**
 * Failure of a sign-in, ticket or entitlement request. Code 26 marks a network or HTTP failure;
 * other codes are the entitlement server's own error codes (25 not found, 100 invalid purchase,
 * 103 publication configuration).
 */
public class EntitlementException extends ViewerException {
	private static final long serialVersionUID = 1L;

	public EntitlementException(int errorCode, String message, Throwable cause, boolean temporary) {
		super(errorCode, message, cause, temporary);
	}

	public EntitlementException(int errorCode, String message, boolean temporary) {
		super(errorCode, message, null, temporary);
	}
}
