/*
 * Dagger binding for the ModelObjectCache singleton. attach fetches bindings for the ObjectGraph
 * and for the ReferenceObjectCache members. get builds the cache with its no-argument constructor,
 * then injects the graph field and the superclass members. Both dependencies are member bindings,
 * so nothing is needed to construct the cache, but attach must run before get.
 */
package ch.lorleto.cr7_01.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ModelObjectCache}.
 * 
 */
public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache> implements Provider<ModelObjectCache>, MembersInjector<ModelObjectCache> {
	private Binding<ObjectGraph> applicationGraph;
	private Binding<ReferenceObjectCache> supertype;

	public ModelObjectCache$$InjectAdapter() {
		super("ch.lorleto.cr7_01.persistence.ModelObjectCache", "members/ch.lorleto.cr7_01.persistence.ModelObjectCache", true, ModelObjectCache.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class);
		supertype = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(applicationGraph);
		injectMembersBindings.add(supertype);
	}

	@Override
	public ModelObjectCache get() {
		ModelObjectCache result = new ModelObjectCache();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ModelObjectCache object) {
		// The graph must be set before the cache's put is used, because put injects post-construct
		// objects through it.
		object.applicationGraph = applicationGraph.get();
		supertype.injectMembers(object);
	}

}
