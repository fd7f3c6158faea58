/*
 * Creates every library operation through one path: construct, inject from the object graph, then
 * call postConstruct. Folio and section downloads and updates get their folio or section only
 * after that, so their owner is set last. Nothing is started here; each caller starts the
 * operation it receives.
 */
package ch.lorleto.cr7_01.library.operation;

import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.FolioPart;
import ch.lorleto.cr7_01.model.Section;
import ch.lorleto.cr7_01.purchasing.PurchasingActivity;
import ch.lorleto.cr7_01.purchasing.PurchasingService;
import ch.lorleto.cr7_01.utils.operation.Operation;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds the library's operations: constructs, injects and post-constructs them, then gives them
 * their owner (the persisted downloads through their setter, the others in postConstruct). The
 * caller starts them.
 */
@Singleton
public class LibraryOperationFactory {

	private final ObjectGraph _graph;

	@Inject
	public LibraryOperationFactory(ObjectGraph graph) {
		_graph = graph;
	}

	/**
	 * Injection runs before postConstruct because postConstruct can use injected fields, as
	 * LibraryUpdate does to set its owner from its injected library model.
	 */
	private <T extends Operation<?>> T prepare(T operation) {
		_graph.inject(operation);
		operation.postConstruct();
		return operation;
	}

	public LibraryUpdate createLibraryUpdate() {
		return prepare(new LibraryUpdate());
	}

	public SignIn createSignIn(String username, String password) {
		return prepare(new SignIn(username, password));
	}

	public SignOut createSignOut() {
		return prepare(new SignOut());
	}

	public Subscribe createSubscribe(String subscriptionId, PurchasingService.PurchaseResponse response) {
		return prepare(new Subscribe(subscriptionId, response));
	}

	public FolioArchive createFolioArchive(Folio folio) {
		return prepare(new FolioArchive(folio));
	}

	public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity activity) {
		return prepare(new FolioPurchase(folio, activity));
	}

	/**
	 * The folio is set after postConstruct, so this download's owner is set here rather than
	 * during preparation.
	 */
	public FolioDownload createFolioDownload(Folio folio) {
		FolioDownload download = prepare(new FolioDownload());
		download.setFolio(folio);
		return download;
	}

	public FolioUpdate createFolioUpdate(Folio folio) {
		FolioUpdate update = prepare(new FolioUpdate());
		update.setFolio(folio);
		return update;
	}

	/**
	 * As with folio downloads, the section is given only after injection and postConstruct.
	 */
	public SectionDownload createSectionDownload(Section section) {
		SectionDownload download = prepare(new SectionDownload());
		download.setSection(section);
		return download;
	}

	public SectionUpdate createSectionUpdate(Section section) {
		SectionUpdate update = prepare(new SectionUpdate());
		update.setSection(section);
		return update;
	}

	public PartDownload createPartDownload(FolioPart<?> part) {
		return prepare(new PartDownload(part));
	}
}
