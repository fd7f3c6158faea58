package ch.lorleto.cr7_01.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.entitlement.exceptions.EntitlementException;
import ch.lorleto.cr7_01.purchasing.Receipt;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.DistributionServer;

/**
 * EntitlementService (the provider when AccountId is set) against the stand-in server, whose
 * account is configured in stubs/folios/entitlement.properties.
 */
@RunWith(RobolectricTestRunner.class)
public class EntitlementServiceTest {

	private static DistributionServer _server;

	@BeforeClass
	public static void startServer() throws Exception {
		_server = new DistributionServer(0, new File("stubs/folios"));
		_server.start();
		System.setProperty("settings.Endpoints/ConfigurationServiceOrigin", _server.getBaseUrl() + "/config");
		System.setProperty("settings.Endpoints/EntitlementOrigin", _server.getBaseUrl() + "/entitlement");
		System.setProperty("settings.Endpoints/DirectEntitlement", _server.getBaseUrl() + "/direct");
	}

	@AfterClass
	public static void stopServer() {
		_server.stop();
	}

	private static EntitlementService service() {
		return MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
	}

	@Test
	public void signsInOnlyTheConfiguredAccount() throws Exception {
		EntitlementService service = service();
		List<Boolean> changes = new ArrayList<Boolean>();
		service.getAuthenticationChangedSignal().add(changes::add);

		assertFalse(service.authenticate("reader@example.com", "wrong"));
		assertFalse(service.isAuthenticated());

		assertTrue(service.authenticate("reader@example.com", "sample-password"));
		assertTrue(service.isAuthenticated());
		assertEquals(Arrays.asList(true), changes);
	}

	@Test
	public void refusedReceiptCarriesTheServersErrorCode() throws Exception {
		try {
			service().registerReceipt("no-such-folio", new Receipt("some.product"));
			fail();
		} catch (EntitlementException e) {
			assertEquals(25, e.getErrorCode());
		}
	}
}
