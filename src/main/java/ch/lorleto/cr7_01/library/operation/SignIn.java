/*
 * Operation that signs in by passing the stored username and password to the injected
 * AuthenticationProvider when it runs. A failure is not terminal, and the operation can be
 * cancelled.
 */
package ch.lorleto.cr7_01.library.operation;

import ch.lorleto.cr7_01.auth.AuthenticationProvider;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.utils.operation.Operation;

import javax.inject.Inject;

public class SignIn extends Operation<Void> {
	@Inject LibraryModel _libraryModel;
	@Inject AuthenticationProvider _authenticationProvider;
	
	private String _username;
	private String _password;
	
	protected SignIn(String username, String password) {
		super(true);
		
		_username = username;
		_password = password;
		
		_isFailureTerminal = false;
		_isCancelable = true;
	}

	@Override
	public void postConstruct() {		
		super.postConstruct();
		
		// Injection must happen first, since _libraryModel is null until then.
		this.setOwner(_libraryModel);
	}
	
	@Override
	protected void doWork() throws Throwable {
		_authenticationProvider.authenticate(_username, _password);
	}
}
