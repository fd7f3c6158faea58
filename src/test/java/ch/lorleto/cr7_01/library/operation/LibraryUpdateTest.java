package ch.lorleto.cr7_01.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.distribution.DistributionService;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.Orientation;
import ch.lorleto.cr7_01.model.PropertyChange;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.utils.operation.Operation;
import ch.lorleto.cr7_01.utils.operation.OperationState;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.DistributionServer;

/**
 * The library update from the program's start, against the stand-in server (the refresh from the library screen,
 * its order and its retry: LibraryScreenTest).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryUpdateTest {

	private static DistributionServer _server;

	/** The endpoint settings and the server paths they point at. */
	private static final String[][] ENDPOINTS = { { "FulfillmentEdge", "" }, { "FulfillmentOrigin", "" },
			{ "ConfigurationServiceOrigin", "/config" }, { "EntitlementOrigin", "/entitlement" } };

	/**
	 * Runs before Robolectric creates MainApplication, so the app reads these settings when it
	 * starts.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the server choose its port; getBaseUrl carries it into each setting.
		_server = new DistributionServer(0, new File("stubs/folios"));
		_server.start();
		for (String[] endpoint : ENDPOINTS) {
			System.setProperty("settings.Endpoints/" + endpoint[0], _server.getBaseUrl() + endpoint[1]);
		}
	}

	/**
	 * Clears the settings so apps of later test classes do not inherit them.
	 */
	@AfterClass
	public static void forgetServer() {
		for (String[] endpoint : ENDPOINTS) {
			System.clearProperty("settings.Endpoints/" + endpoint[0]);
		}
	}

	/**
	 * Returns the update once it is done or after about ten seconds (200 polls of 50 ms); the
	 * caller checks its state.
	 */
	private static Operation<?> run(LibraryModel library) throws InterruptedException {
		// Taken as the update registers: a refused connection can end it before update() returns.
		List<Object> registered = new CopyOnWriteArrayList<Object>();
		Signal.Handler<List<PropertyChange<LibraryModel>>> handler = changes -> registered.add(changes.get(0).getNewValue());
		library.getChangedSignal().add(handler);
		library.update();
		library.getChangedSignal().remove(handler);
		// The first change's new value is the update operation; with no change at all this throws
		// IndexOutOfBoundsException.
		Operation<?> update = (Operation<?>) registered.get(0);
		for (int i = 0; i < 200 && !update.isDone(); i++) {
			Thread.sleep(50);
		}
		return update;
	}

	@Test
	public void updateFetchesListAndCoversKeepsListOn304AndWithoutServer() throws Exception {
		LibraryModel library = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);

		// The first run fills the library: "priced" costs CHF 2.00, "sample" is Issue 1, and two
		// folios are stored.
		Operation<?> first = run(library);
		assertEquals(OperationState.COMPLETED, first.getState());
		Folio priced = library.getFolios().get("priced");
		assertEquals("CHF 2.00", priced.getPrice());
		assertEquals(false, priced.isFree());
		assertEquals("Issue 1", library.getFolios().get("sample").getFolioNumber());
		assertEquals(2, Folio.getDao().queryForAll().size());

		// A second run must keep the same lastModified and the same two folios.
		String lastModified = library.getLastModified();
		assertEquals(OperationState.COMPLETED, run(library).getState());
		assertEquals(lastModified, library.getLastModified());
		assertEquals(2, library.getFolios().size());

		DistributionService distributionService = MainApplication.getApplication().getApplicationGraph().get(DistributionService.class);
		assertNotNull(distributionService.getLibraryPreview(priced, Orientation.PORTRAIT));

		// With the server gone, the update fails but the folios already loaded stay.
		_server.stop();
		assertEquals(OperationState.FAILED, run(library).getState());
		assertEquals(2, library.getFolios().size());
	}
}
