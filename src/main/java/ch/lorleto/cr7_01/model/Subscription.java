package ch.lorleto.cr7_01.model;

import ch.lorleto.cr7_01.persistence.PersistenceManager;

import javax.inject.Inject;

/**
 * The reader's subscription. Listed among the model's static injections; nothing reads or stores it.
 */
public class Subscription {

	@Inject static PersistenceManager _persistenceManager;
}
