/*
 * Dagger binding for the PersistenceManager singleton. The no-argument constructor runs first,
 * then injectMembers sets the cache and the open helper from the bindings that attach obtained.
 * Both are listed as member dependencies, so attach must have run before get.
 */
package ch.lorleto.cr7_01.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link PersistenceManager}.
 * 
 */
public final class PersistenceManager$$InjectAdapter extends Binding<PersistenceManager> implements Provider<PersistenceManager>, MembersInjector<PersistenceManager> {
	private Binding<ModelObjectCache> _modelObjectCache;
	private Binding<ApplicationOpenHelper> _helper;

	public PersistenceManager$$InjectAdapter() {
		super("ch.lorleto.cr7_01.persistence.PersistenceManager", "members/ch.lorleto.cr7_01.persistence.PersistenceManager", true, PersistenceManager.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("ch.lorleto.cr7_01.persistence.ModelObjectCache", PersistenceManager.class);
		_helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("ch.lorleto.cr7_01.persistence.ApplicationOpenHelper", PersistenceManager.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_modelObjectCache);
		injectMembersBindings.add(_helper);
	}

	@Override
	public PersistenceManager get() {
		PersistenceManager result = new PersistenceManager();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(PersistenceManager object) {
		object._modelObjectCache = _modelObjectCache.get();
		// The ApplicationOpenHelper constructor throws if it is called twice, so this binding must
		// keep handing out one shared instance.
		object._helper = _helper.get();
	}

}
