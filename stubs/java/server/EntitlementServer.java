package server;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the sign-in services and the entitlement server, which cannot be had here:
 * <ul>
 * <li>the distribution server's sign-in: POST /signInWithCredentials (emailAddress, password) and
 * GET /renewTicket (ticket), answering {@code <result ticket="T"/>}, or {@code <result/>} when refused/expired;</li>
 * <li>the publisher's direct entitlement sign-in: POST /direct/SignInWithCredentials with the XML credentials,
 * answering {@code <result httpResponseCode="200"><authToken>T</authToken></result>}, or
 * {@code <result httpResponseCode="401" errorCode="InvalidCredentials"/>};</li>
 * <li>the entitlement server (Endpoints/EntitlementOrigin = /entitlement): GET /entitlement/entitlements,
 * POST /entitlement/registerReceipt and GET /entitlement/renewTicket (accountId, uuid = device id, ticket when
 * signed in; folioId, productId).</li>
 * </ul>
 * It is no sign-in service: it accepts only the one account named in its configuration file (email,
 * password; subscription = the product id sold as a subscription) and refuses all other credentials. The tickets
 * it issues (held in memory) are what the other endpoints accept. A receipt is not checked with any store: the folio
 * must exist (else error 25) and have the receipt's product id (else 100); a subscription receipt needs the
 * configured subscription (else 100, or 103 when none is configured). A receipt or subscription registered with a
 * ticket belongs to that ticket's account and is listed whenever the account is signed in; one registered without
 * a ticket belongs to the device that sent it.
 */
public class EntitlementServer {

	private final DistributionServer _server;
	private final Properties _config = new Properties();
	/** ticket -> account */
	private final Map<String, String> _tickets = new ConcurrentHashMap<String, String>();
	/** owner (account or device) -> product ids of its registered receipts */
	private final Map<String, Set<String>> _receipts = new ConcurrentHashMap<String, Set<String>>();
	/** owners (accounts or devices) with a registered subscription */
	private final Set<String> _subscribers = ConcurrentHashMap.newKeySet();

	public EntitlementServer(DistributionServer server, File config) throws IOException {
		_server = server;
		if (config.isFile()) {
			try (InputStream in = new FileInputStream(config)) {
				_config.load(in);
			}
		}
		server.route("/signInWithCredentials", this::signIn);
		server.route("(/entitlement)?/renewTicket", this::renewTicket);
		server.route(DistributionServer.DIRECT_ENTITLEMENT_PATH + "/SignInWithCredentials", this::directSignIn);
		server.route("/entitlement/entitlements", this::entitlements);
		server.route("/entitlement/registerReceipt", this::registerReceipt);
	}

	/** Whether the holder of the ticket (may be null) or the device may download the product. */
	public boolean isEntitled(String ticket, String deviceId, String productId) {
		return products(ticket, deviceId).contains(productId) || isSubscribed(ticket, deviceId);
	}

	private void signIn(HttpExchange exchange, Matcher path) throws IOException {
		Map<String, String> params = DistributionServer.params(exchange);
		String ticket = signIn(params.get("emailAddress"), params.get("password"));
		DistributionServer.sendXml(exchange, ticket == null ? "<result/>" : "<result ticket=\"" + ticket + "\"/>");
	}

	private void renewTicket(HttpExchange exchange, Matcher path) throws IOException {
		String account = _tickets.remove(String.valueOf(DistributionServer.params(exchange).get("ticket")));
		DistributionServer.sendXml(exchange, account == null ? "<result/>" : "<result ticket=\"" + issueTicket(account) + "\"/>");
	}

	private void directSignIn(HttpExchange exchange, Matcher path) throws IOException {
		String ticket;
		try {
			Document credentials = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
			ticket = signIn(credentials.getElementsByTagName("emailAddress").item(0).getTextContent(),
					credentials.getElementsByTagName("password").item(0).getTextContent());
		} catch (Exception e) {
			DistributionServer.send(exchange, 400, null, null);
			return;
		}
		DistributionServer.sendXml(exchange, ticket == null ? "<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>"
				: "<result httpResponseCode=\"200\"><authToken>" + ticket + "</authToken></result>");
	}

	private void entitlements(HttpExchange exchange, Matcher path) throws IOException {
		Map<String, String> params = DistributionServer.params(exchange);
		StringBuilder xml = new StringBuilder("<entitlements>\n");
		appendEntitlements(xml, products(params.get("ticket"), params.get("uuid")), "receipt");
		if (isSubscribed(params.get("ticket"), params.get("uuid"))) {
			Set<String> paidProducts = new HashSet<String>();
			for (File dir : _server.folioDirs()) {
				Map<String, String> issue = DistributionServer.issueAttributes(dir);
				if (!"true".equals(issue.get("isFree")) && issue.get("productId") != null) {
					paidProducts.add(issue.get("productId"));
				}
			}
			appendEntitlements(xml, paidProducts, "subscription");
		}
		DistributionServer.sendXml(exchange, xml.append("</entitlements>\n").toString());
	}

	private void registerReceipt(HttpExchange exchange, Matcher path) throws IOException {
		Map<String, String> params = DistributionServer.params(exchange);
		String folioId = params.get("folioId");
		String productId = params.get("productId");
		String subscription = _config.getProperty("subscription");
		int errorCode = 0;
		if (folioId == null) {
			errorCode = subscription == null ? 103 : subscription.equals(productId) ? 0 : 100;
		} else if (!new File(_server.folioDir(folioId), "Folio.xml").isFile()) {
			errorCode = 25;
		} else if (productId == null || !productId.equals(DistributionServer.issueAttributes(_server.folioDir(folioId)).get("productId"))) {
			errorCode = 100;
		}
		String owner = owners(params.get("ticket"), params.get("uuid")).get(0);
		if (errorCode == 0 && folioId == null) {
			_subscribers.add(owner);
		} else if (errorCode == 0) {
			_receipts.computeIfAbsent(owner, key -> ConcurrentHashMap.newKeySet()).add(productId);
		}
		DistributionServer.sendXml(exchange, errorCode == 0 ? "<result/>" : "<result errorCode=\"" + errorCode + "\"/>");
	}

	/** A new ticket when the credentials are the configured account's, else null. */
	private String signIn(String email, String password) {
		String account = _config.getProperty("email");
		return account != null && account.equals(email) && _config.getProperty("password", "").equals(password) ? issueTicket(account) : null;
	}

	private String issueTicket(String account) {
		String ticket = UUID.randomUUID().toString();
		_tickets.put(ticket, account);
		return ticket;
	}

	/** The signed-in account of a valid ticket first, then the device. */
	private List<String> owners(String ticket, String deviceId) {
		List<String> owners = new ArrayList<String>();
		String account = ticket == null ? null : _tickets.get(ticket);
		if (account != null) {
			owners.add("account:" + account);
		}
		owners.add("device:" + deviceId);
		return owners;
	}

	private Set<String> products(String ticket, String deviceId) {
		Set<String> products = new HashSet<String>();
		for (String owner : owners(ticket, deviceId)) {
			products.addAll(_receipts.getOrDefault(owner, Collections.<String>emptySet()));
		}
		return products;
	}

	private boolean isSubscribed(String ticket, String deviceId) {
		return !Collections.disjoint(_subscribers, owners(ticket, deviceId));
	}

	private static void appendEntitlements(StringBuilder xml, Set<String> products, String type) {
		for (String product : products) {
			xml.append("<entitlement productId=\"").append(DistributionServer.xml(product)).append("\" type=\"").append(type).append("\"/>\n");
		}
	}
}
