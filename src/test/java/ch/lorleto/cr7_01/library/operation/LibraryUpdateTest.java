package ch.lorleto.cr7_01.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.distribution.DistributionService;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.library.model.LibraryViewModel;
import ch.lorleto.cr7_01.library.operation.exceptions.DistributionException;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.Orientation;
import ch.lorleto.cr7_01.utils.operation.Operation;
import ch.lorleto.cr7_01.utils.operation.OperationState;

import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.DistributionServer;

/**
 * The library update from the program's start, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryUpdateTest {

	private static DistributionServer _server;

	/** The endpoint settings and the server paths they point at. */
	private static final String[][] ENDPOINTS = { { "FulfillmentEdge", "" }, { "FulfillmentOrigin", "" },
			{ "ConfigurationServiceOrigin", "/config" }, { "EntitlementOrigin", "/entitlement" } };

	@BeforeClass
	public static void startServer() throws Exception {
		_server = new DistributionServer(0, new File("stubs/folios"));
		_server.start();
		for (String[] endpoint : ENDPOINTS) {
			System.setProperty("settings.Endpoints/" + endpoint[0], _server.getBaseUrl() + endpoint[1]);
		}
	}

	@AfterClass
	public static void forgetServer() {
		for (String[] endpoint : ENDPOINTS) {
			System.clearProperty("settings.Endpoints/" + endpoint[0]);
		}
	}

	private static Operation<?> run(LibraryModel library) throws InterruptedException {
		library.update();
		Operation<?> update = library.getCurrentStateChangingOperation();
		for (int i = 0; i < 200 && !update.isDone(); i++) {
			Thread.sleep(50);
		}
		return update;
	}

	@Test
	public void updateFetchesListAndCoversKeepsListOn304FailsWithoutServer() throws Exception {
		LibraryModel library = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);

		Operation<?> first = run(library);
		assertEquals(OperationState.COMPLETED, first.getState());
		Folio priced = library.getFolios().get("priced");
		assertEquals("CHF 2.00", priced.getPrice());
		assertEquals(false, priced.isFree());
		assertEquals("Issue 1", library.getFolios().get("sample").getFolioNumber());
		assertEquals(2, Folio.getDao().queryForAll().size());

		String lastModified = library.getLastModified();
		assertEquals(OperationState.COMPLETED, run(library).getState());
		assertEquals(lastModified, library.getLastModified());
		assertEquals(2, library.getFolios().size());

		LibraryViewModel viewModel = MainApplication.getApplication().getApplicationGraph().get(LibraryViewModel.class);
		viewModel.updateDisplayableFolios();
		for (int i = 0; i < 200 && viewModel.getDisplayableFolios() == null; i++) {
			Thread.sleep(50);
		}
		// newest first
		assertEquals(Arrays.asList(priced, library.getFolios().get("sample")), viewModel.getDisplayableFolios());

		DistributionService distributionService = MainApplication.getApplication().getApplicationGraph().get(DistributionService.class);
		assertNotNull(distributionService.getLibraryPreview(priced, Orientation.PORTRAIT));

		_server.stop();
		Operation<?> failed = run(library);
		assertEquals(OperationState.FAILED, failed.getState());
		assertTrue(failed.getThrowable() instanceof DistributionException);
		assertEquals(2, library.getFolios().size());
	}
}
