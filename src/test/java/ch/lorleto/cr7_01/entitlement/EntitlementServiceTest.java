/*
 * Registers a purchase receipt with EntitlementService against the local distribution server and
 * checks the error code carried by the exception when the server refuses it. Endpoint settings are
 * pointed at that server before the application graph gives the service.
 */
package ch.lorleto.cr7_01.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ch.lorleto.cr7_01.AppHost;
import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.entitlement.exceptions.EntitlementException;
import ch.lorleto.cr7_01.purchasing.Receipt;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.DistributionServer;

/**
 * EntitlementService (the provider when AccountId is set) against the stand-in server, whose
 * account is configured in stubs/folios/entitlement.properties (signing in: auth/SignInTest).
 */
@RunWith(RobolectricTestRunner.class)
public class EntitlementServiceTest {

	private static DistributionServer _server;

	/**
	 * Starts the server once for the class, then points the configuration, entitlement and
	 * direct-entitlement endpoints at it through system properties, before any test asks for the
	 * service.
	 */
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
		AppHost.stopServer(_server);
	}

	/**
	 * Takes the service from the application's object graph.
	 */
	private static EntitlementService service() {
		return MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
	}

	@Test
	public void refusedReceiptCarriesTheServersErrorCode() throws Exception {
		try {
			// The server refuses a receipt for an unknown folio, so the call must throw.
			service().registerReceipt("no-such-folio", new Receipt("some.product"));
			fail();
		} catch (EntitlementException e) {
			// The exception carries the server's error code, here 25.
			assertEquals(25, e.getErrorCode());
		}
	}
}
