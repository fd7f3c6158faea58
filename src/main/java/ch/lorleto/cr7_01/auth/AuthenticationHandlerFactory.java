package ch.lorleto.cr7_01.auth;

import ch.lorleto.cr7_01.library.model.LibraryModel;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory for creating AuthenticationHandler.
 */
@Singleton
public class AuthenticationHandlerFactory {

  private final LibraryModel _libraryModel;

  @Inject
  public AuthenticationHandlerFactory(LibraryModel libraryModel) {
    _libraryModel = libraryModel;
  }

  /**
   * Returns a new handler for the given fragment on every call.
   */
  public AuthenticationHandler createAuthenticationHandler(AuthenticationFragment fragment) {
    return new AuthenticationHandler(fragment, _libraryModel);
  }
}
