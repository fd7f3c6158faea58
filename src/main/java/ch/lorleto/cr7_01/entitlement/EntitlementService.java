package ch.lorleto.cr7_01.entitlement;

import android.content.Context;
import android.content.SharedPreferences;

import ch.lorleto.cr7_01.auth.AuthenticationProvider;
import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.entitlement.exceptions.EntitlementException;
import ch.lorleto.cr7_01.purchasing.Receipt;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.DeviceUtils;
import ch.lorleto.cr7_01.utils.HttpUtils;
import ch.lorleto.cr7_01.utils.SharedPreferencesFactory;

import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Signs the user in with the publisher's sign-in service (DirectEntitlementService) and talks to
 * the entitlement server (setting Endpoints/EntitlementOrigin): the user's entitlements, receipt
 * registration and ticket renewal. Every request carries accountId, the device's uuid and, when
 * signed in, the ticket.
 * <p>
 * DistributionService injects this service, so this one must never inject DistributionService.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {

	private static final String ENTITLEMENT_PREFS = "EntitlementPrefs";
	private static final String ENTITLEMENT_TICKET = "entitlementTicket";
	// renew ticket interval = 5 minutes
	private static final long TICKET_RENEW_INTERVAL = 5 * 60 * 1000;
	// network or HTTP failure
	private static final int REQUEST_FAILED = 26;

	private final HttpUtils _httpUtils;
	private final SettingsService _settingsService;
	private final DeviceUtils _deviceUtils;
	private final DirectEntitlementService _directEntitlementService;
	private final EntitlementXmlParser _xmlParser;
	private final SharedPreferencesFactory _sharedPreferencesFactory;
	private final SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal;

	private String _ticket = null;
	/**
	 * 0 for a ticket restored from the preferences, so it is renewed on its first use.
	 */
	private long _ticketTimestamp = 0L;

	@Inject
	public EntitlementService(SignalFactory signalFactory, HttpUtils httpUtils, SettingsService settingsService,
			DeviceUtils deviceUtils, DirectEntitlementService directEntitlementService, EntitlementXmlParser xmlParser,
			SharedPreferencesFactory sharedPreferencesFactory) {
		_authenticationChangedSignal = signalFactory.<Boolean>createSignal();
		_httpUtils = httpUtils;
		_settingsService = settingsService;
		_deviceUtils = deviceUtils;
		_directEntitlementService = directEntitlementService;
		_xmlParser = xmlParser;
		_sharedPreferencesFactory = sharedPreferencesFactory;
	}

	@Override
	public boolean isAuthenticated() {
		return !Strings.isNullOrEmpty(readTicket());
	}

	/**
	 * The sign-in service's token becomes the ticket. Refused credentials return false; a server
	 * or network failure throws a temporary EntitlementException.
	 */
	@Override
	public boolean authenticate(String username, String password) throws Exception {
		DirectEntitlementResponse response;
		try {
			response = _directEntitlementService.getToken(username, password);
		} catch (IOException e) {
			throw new EntitlementException(REQUEST_FAILED, e.getMessage(), e, true);
		}
		if (Strings.isNullOrEmpty(response.token)) {
			if (response.httpResponseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
				throw new EntitlementException(REQUEST_FAILED, "HTTP response code is NOT OK:" + response.httpResponseCode, true);
			}
			DpsLog.i(DpsLogCategory.AUTHENTICATION, "sign-in refused, response code %d, error %s",
					response.httpResponseCode, response.errorCode);
			return false;
		}
		setTicket(response.token);
		_authenticationChangedSignal.dispatch(true);
		return true;
	}

	@Override
	public void logout() {
		setTicket(null);
		_authenticationChangedSignal.dispatch(false);
	}

	@Override
	public Signal<Boolean> getAuthenticationChangedSignal() {
		return _authenticationChangedSignal;
	}

	/**
	 * The ticket the distribution server checks a paid folio's download with; null when signed out.
	 */
	public String getTicket() {
		renewTicketIfNecessary();
		return readTicket();
	}

	/**
	 * The entitlements of the signed-in user and of the receipts registered from this device.
	 */
	public List<Entitlement> getEntitlements() throws EntitlementException {
		renewTicketIfNecessary();
		HttpURLConnection connection = request("/entitlements", new ArrayList<NameValuePair>(), HttpUtils.GET_METHOD);
		try {
			return _xmlParser.parseEntitlements(connection.getInputStream());
		} catch (IOException | EntitlementParserException e) {
			throw new EntitlementException(REQUEST_FAILED, e.getMessage(), e, true);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Registers a store receipt for the folio (null for a subscription). Throws an
	 * EntitlementException with the server's error code when the server refuses the receipt.
	 */
	public void registerReceipt(String folioId, Receipt receipt) throws EntitlementException {
		renewTicketIfNecessary();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (folioId != null) {
			params.add(new BasicNameValuePair("folioId", folioId));
		}
		params.add(new BasicNameValuePair("productId", receipt.productId));
		HttpURLConnection connection = request("/registerReceipt", params, HttpUtils.POST_METHOD);
		int errorCode;
		try {
			errorCode = _xmlParser.parseErrorCode(connection.getInputStream());
		} catch (IOException | EntitlementParserException e) {
			throw new EntitlementException(REQUEST_FAILED, e.getMessage(), e, true);
		} finally {
			connection.disconnect();
		}
		if (errorCode != 0) {
			throw new EntitlementException(errorCode, "receipt refused for " + receipt.productId, false);
		}
	}

	/**
	 * Swaps a ticket older than the renew interval for a new one; signs out when the server
	 * answers that the ticket expired. Failures to ask are only logged.
	 */
	private void renewTicketIfNecessary() {
		if (!isAuthenticated() || System.currentTimeMillis() - _ticketTimestamp <= TICKET_RENEW_INTERVAL) {
			return;
		}
		try {
			HttpURLConnection connection = request("/renewTicket", new ArrayList<NameValuePair>(), HttpUtils.GET_METHOD);
			String newTicket;
			try {
				newTicket = _xmlParser.parseTicket(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
			if (Strings.isNullOrEmpty(newTicket)) {
				DpsLog.i(DpsLogCategory.ENTITLEMENT, "ticket expired, signing out");
				logout();
			} else {
				setTicket(newTicket);
			}
		} catch (Exception e) {
			DpsLog.i(DpsLogCategory.ENTITLEMENT, "failed to renew ticket, %s", e.getMessage());
		}
	}

	/**
	 * Sends the request and returns the connected connection of a successful answer.
	 */
	private HttpURLConnection request(String path, List<NameValuePair> params, String method) throws EntitlementException {
		params.add(new BasicNameValuePair("accountId", _settingsService.getString(SettingsService.ACCOUNT_ID)));
		params.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));
		String ticket = readTicket();
		if (ticket != null) {
			params.add(new BasicNameValuePair("ticket", ticket));
		}
		String url = _settingsService.getString(SettingsService.ENTITLEMENT_ORIGIN) + path;
		HttpURLConnection connection = _httpUtils.createConnection(url, null, params, method, 0);
		if (connection == null) {
			throw new EntitlementException(REQUEST_FAILED, "no connection for " + url, true);
		}
		String failure;
		try {
			connection.connect();
			int responseCode = connection.getResponseCode();
			if (HttpUtils.isHttpSuccessful(responseCode)) {
				return connection;
			}
			failure = "HTTP response code is NOT OK:" + responseCode;
		} catch (IOException e) {
			failure = e.toString();
		}
		connection.disconnect();
		throw new EntitlementException(REQUEST_FAILED, failure, true);
	}

	private synchronized void setTicket(String ticket) {
		_ticket = ticket;
		_ticketTimestamp = System.currentTimeMillis();
		SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE).edit();
		editor.putString(ENTITLEMENT_TICKET, ticket);
		editor.apply();
	}

	private synchronized String readTicket() {
		// Restored from the preferences after a restart.
		if (_ticket == null) {
			_ticket = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE)
					.getString(ENTITLEMENT_TICKET, null);
		}
		return _ticket;
	}
}
