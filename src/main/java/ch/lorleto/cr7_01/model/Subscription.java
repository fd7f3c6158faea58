package ch.lorleto.cr7_01.model;

import ch.lorleto.cr7_01.persistence.PersistenceManager;

import javax.inject.Inject;

/**
 * The reader's subscription. Listed among the model's static injections; no code reads or stores
 * its state yet.
 */
public class Subscription {

	@Inject static PersistenceManager _persistenceManager;
}
