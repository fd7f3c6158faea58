package ch.lorleto.cr7_01.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ch.lorleto.cr7_01.net.HttpUrlConnectionFactory;
import ch.lorleto.cr7_01.utils.HttpUtils;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.DistributionServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigServiceTest {

	/**
	 * A new service for each test, since JUnit makes a new instance per test method.
	 */
	private final ConfigService _configService = new ConfigService(httpUtils());

	private static HttpUtils httpUtils() {
		HttpUtils httpUtils = new HttpUtils();
		try {
			// the field Dagger sets
			Field factory = HttpUtils.class.getDeclaredField("_httpFactory");
			factory.setAccessible(true);
			// Puts in the plain HttpURLConnection-based factory.
			factory.set(httpUtils, new HttpUrlConnectionFactory());
		} catch (ReflectiveOperationException e) {
			// A missing or renamed field fails the test while the class is being constructed.
			throw new AssertionError(e);
		}
		return httpUtils;
	}

	@Test
	public void readsTheIntegratorsSignInEndpoint() throws Exception {
		// Port 0 lets the server choose a free port; getBaseUrl() then gives its real address.
		DistributionServer server = new DistributionServer(0, new File("stubs/folios"));
		server.start();
		try {
			ConfigService.ViewerRoleResponse response = _configService.getViewerRoleEndpoints(server.getBaseUrl() + "/config",
					"sample-account", "sample-integrator", null);

			assertTrue(_configService.hasRetrievedEndpoints());
			// The external_signin endpoint the server reports points back at the same server's
			// direct entitlement path.
			assertEquals(server.getBaseUrl() + DistributionServer.DIRECT_ENTITLEMENT_PATH, response.endpoints.get("external_signin"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void unreachableServiceGivesNothing() {
		// Nothing listens on port 1 of the loopback address, so the request fails; the service
		// returns null and hasRetrievedEndpoints() stays false.
		assertNull(_configService.getViewerRoleEndpoints("http://127.0.0.1:1/config", "sample-account", "sample-integrator", null));
		assertFalse(_configService.hasRetrievedEndpoints());
	}
}
