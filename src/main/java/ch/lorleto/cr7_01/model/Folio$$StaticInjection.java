/*
 * Fills in Folio's static PersistenceManager field: attach resolves the binding by key, and inject
 * writes the result to Folio._persistenceManager, which Folio.getDao needs before it creates the
 * DAO.
 */
package ch.lorleto.cr7_01.model;

import ch.lorleto.cr7_01.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Folio$$StaticInjection extends StaticInjection {
	private Binding<PersistenceManager> _persistenceManager;

	@Override
	public void attach(Linker linker) {
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("ch.lorleto.cr7_01.persistence.PersistenceManager", Folio.class);
	}

	@Override
	public void inject() {
		Folio._persistenceManager = _persistenceManager.get();
	}
}
