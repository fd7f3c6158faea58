package ch.lorleto.cr7_01.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.lorleto.cr7_01.AppHost;
import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.library.operation.exceptions.PurchasingException;
import ch.lorleto.cr7_01.purchasing.PurchasingServiceFactory;

import dagger.ObjectGraph;

import java.io.File;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.DistributionServer;
import store.StandInStore;

/**
 * Subscribing through the store stand-in, as the library's subscribe menu does, with the
 * entitlement stand-in server registering the receipt.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

	private static DistributionServer _server;

	@BeforeClass
	public static void startServer() throws Exception {
		_server = new DistributionServer(0, new File("stubs/folios"));
		_server.start();
		System.setProperty("settings.Endpoints/EntitlementOrigin", _server.getBaseUrl() + "/entitlement");
	}

	@AfterClass
	public static void stopServer() {
		AppHost.stopServer(_server);
	}

	@After
	public void unpaid() {
		StandInStore.setPaid(false);
	}

	private static Subscribe subscribe() {
		ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
		String subscriptionId = graph.get(SettingsService.class).getString(SettingsService.AMAZON_DEFAULTSUB);
		Subscribe subscribe = graph.get(LibraryOperationFactory.class).createSubscribe(subscriptionId,
				graph.get(PurchasingServiceFactory.class).getPurchasingService().purchase(null, subscriptionId, ""));
		subscribe.run();
		return subscribe;
	}

	@Test
	public void storeAsShippedGivesNoSubscriptionButAnAlert() {
		Subscribe subscribe = subscribe();

		assertEquals(R.string.alert_billing_unavailable, ((PurchasingException) subscribe.getThrowable()).getAlertMessageId());
		assertFalse(MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class).isCurrentlySubscribed());
	}

	@Test
	public void paidSubscriptionIsRegisteredAndRecorded() {
		StandInStore.setPaid(true);

		Subscribe subscribe = subscribe();

		assertNull(subscribe.getThrowable());
		assertTrue(MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class).isCurrentlySubscribed());
	}
}
