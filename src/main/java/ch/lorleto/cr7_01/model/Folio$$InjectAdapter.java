/*
 * Builds Folio objects for the Dagger object graph and fills in their injected fields. attach
 * resolves one binding per dependency by its fully qualified key, getDependencies reports those
 * bindings to the linker, and get or injectMembers reads each binding and assigns the result
 * straight onto the Folio's package-private fields. The ContentImpl members are injected last
 * through the supertype binding, so one adapter fills in the subclass and its parent class. attach
 * must run before get or injectMembers, because until then every binding field is null.
 */
package ch.lorleto.cr7_01.model;

import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.library.operation.LibraryOperationFactory;
import ch.lorleto.cr7_01.utils.FileUtils;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding that provides {@link Folio} instances and injects their members.
 */
public final class Folio$$InjectAdapter extends Binding<Folio> implements Provider<Folio>,
		MembersInjector<Folio> {
	private Binding<LibraryOperationFactory> _libraryOperationFactory;
	private Binding<LibraryModel> _libraryModel;
	private Binding<FolioFactory> _folioFactory;
	private Binding<BackgroundExecutor> _executor;
	private Binding<FileUtils> _fileUtils;
	private Binding<ContentImpl> supertype;

	public Folio$$InjectAdapter() {
		// Registers this adapter under the plain Folio key and under the "members/" key, with
		// Folio.class given as the class that requires it.
		super("ch.lorleto.cr7_01.model.Folio", "members/ch.lorleto.cr7_01.model.Folio", false, Folio.class);
	}

	@Override
	public void attach(Linker linker) {
		_libraryOperationFactory = (Binding<LibraryOperationFactory>) linker.requestBinding("ch.lorleto.cr7_01.library.operation.LibraryOperationFactory", Folio.class);
		_libraryModel = (Binding<LibraryModel>) linker.requestBinding("ch.lorleto.cr7_01.library.model.LibraryModel", Folio.class);
		_folioFactory = (Binding<FolioFactory>) linker.requestBinding("ch.lorleto.cr7_01.model.FolioFactory", Folio.class);
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor", Folio.class);
		_fileUtils = (Binding<FileUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.FileUtils", Folio.class);
		// The "members/" key asks for the binding that only injects ContentImpl's fields, so this
		// adapter never constructs a ContentImpl itself.
		supertype = (Binding<ContentImpl>) linker.requestBinding("members/ch.lorleto.cr7_01.model.ContentImpl", Folio.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every dependency, the supertype included, is reported as a member-injection dependency
		// and none as a constructor dependency, because get() calls only the no-argument
		// constructor.
		injectMembersBindings.add(_libraryOperationFactory);
		injectMembersBindings.add(_libraryModel);
		injectMembersBindings.add(_folioFactory);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(supertype);
	}

	@Override
	public Folio get() {
		// Uses Folio's package-private no-argument constructor, then fills in the fields, so a
		// Folio from the graph starts with unloaded sections and parts.
		Folio folio = new Folio();
		injectMembers(folio);

		return folio;
	}

	@Override
	public void injectMembers(Folio object) {
		// Each get() asks the linked binding for an instance, so whether two Folios share a
		// factory or executor depends on how those bindings are scoped.
		object._libraryOperationFactory = _libraryOperationFactory.get();
		object._libraryModel = _libraryModel.get();
		object._folioFactory = _folioFactory.get();
		object._executor = _executor.get();
		object._fileUtils = _fileUtils.get();
		// Runs after the Folio's own fields are set, so ContentImpl's fields are filled in through
		// the parent binding.
		supertype.injectMembers(object);
	}
}
