package ch.lorleto.cr7_01.image;

import ch.lorleto.cr7_01.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements Provider<BitmapFactory>,
		MembersInjector<BitmapFactory> {
	private Binding<FileUtils> _fileUtils;

	public BitmapFactory$$InjectAdapter() {
		// The true flag marks the binding as a singleton, matching @Singleton on BitmapFactory.
		super("ch.lorleto.cr7_01.image.BitmapFactory", "members/ch.lorleto.cr7_01.image.BitmapFactory", true,
				BitmapFactory.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time according
	 * to their dependency graph.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(final Linker linker) {
		_fileUtils = (Binding<FileUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.FileUtils",
				BitmapFactory.class);
	}

	/**
	 * Used internally retrieve bindings for a given injector.
	 */
	@Override
	public void getDependencies(final Set<Binding<?>> get, final Set<Binding<?>> injectMembersBindings) {
		// _fileUtils is the only member dependency; the constructor used by get() takes none.
		injectMembersBindings.add(_fileUtils);
	}

	/**
	 * Used internally to create instances of BitmapFactory with the proper
	 * dependencies filled.
	 */
	@Override
	public BitmapFactory get() {
		// The constructor reads the static _deviceUtils, so static injection must already have
		// run. _fileUtils is only set afterwards, so the constructor must not use it.
		final BitmapFactory result = new BitmapFactory();
		injectMembers(result);
		return result;
	}

	/**
	 * Used internally to inject dependencies into members on an instance of
	 * BitmapFactory.
	 */
	@Override
	public void injectMembers(final BitmapFactory object) {
		object._fileUtils = _fileUtils.get();
	}

}
