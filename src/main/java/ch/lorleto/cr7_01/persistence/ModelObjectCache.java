package ch.lorleto.cr7_01.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ModelObjectCache extends ReferenceObjectCache {

	@Inject
	ObjectGraph applicationGraph;

	@Inject
	public ModelObjectCache() {
		// true keeps weak references, so cached objects can be collected once nothing else holds
		// them.
		super(true);
	}

	@Override
	public <T, ID> void put(Class<T> clazz, ID id, T data) {
		// check if the object is not already present
		if (get(clazz, id) != data) {
			super.put(clazz, id, data);

			if (data instanceof PostConstruct) {
				// if the object should be Post Constructed (e.g. needs Dependency
				// Injection)
				if (((PostConstruct) data).shouldPostConstruct()) {

					// inject
					applicationGraph.inject(data);

					// post construct
					((PostConstruct) data).postConstruct();
				}
			}
		}
	}

	/**
	 * Stores the new value in the cache for the specified type and id WITHOUT triggering injection and post construction of the object.
	 */
	public <T, ID> void silentPut(Class<T> clazz, ID id, T data) {
		super.put(clazz, id, data);
	}
}
