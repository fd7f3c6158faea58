/*
 * Injects the @Inject fields of an existing SignIn. attach looks up the AuthenticationProvider and
 * LibraryModel bindings plus the Operation members binding. injectMembers copies the two services
 * into the object and then lets the Operation binding fill the inherited fields.
 */
package ch.lorleto.cr7_01.library.operation;

import ch.lorleto.cr7_01.auth.AuthenticationProvider;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SignIn$$InjectAdapter extends Binding<SignIn> implements MembersInjector<SignIn> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<Operation> _operation;

  public SignIn$$InjectAdapter() {
    // With a null provide key and no get method, this binding cannot create a SignIn. Callers
    // construct one with its username and password and then pass it to injectMembers.
    super(null, "members/ch.lorleto.cr7_01.library.operation.SignIn", false, SignIn.class);
  }

  @Override
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("ch.lorleto.cr7_01.auth.AuthenticationProvider", SignIn.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("ch.lorleto.cr7_01.library.model.LibraryModel", SignIn.class);
    _operation = (Binding<Operation>) linker.requestBinding("members/ch.lorleto.cr7_01.utils.operation.Operation", SignIn.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_operation);
  }

  @Override
  public void injectMembers(SignIn object) {
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    _operation.injectMembers(object);
  }

}
