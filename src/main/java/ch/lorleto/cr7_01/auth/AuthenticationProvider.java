package ch.lorleto.cr7_01.auth;

import ch.lorleto.cr7_01.signal.Signal;

/**
 * A service that signs the user in and out. ApplicationModule binds DistributionService when the
 * AccountId setting is empty, else EntitlementService.
 */
public interface AuthenticationProvider {

	boolean isAuthenticated();

	/**
	 * Returns false when the credentials are refused; throws when the service cannot be asked.
	 */
	boolean authenticate(String username, String password) throws Exception;

	void logout();

	/**
	 * Dispatches true after a sign-in, false after a sign-out.
	 */
	Signal<Boolean> getAuthenticationChangedSignal();
}
