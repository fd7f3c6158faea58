package server;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the download side of the distribution server: the download quota, the entitlement
 * verification, a folio's manifest and metadata, its parts and the download-complete notice, all
 * computed from the folio folders. A part is a zip of the article's folder (entries
 * "<folder>/...") plus the folio's top-level Folio.xml; its version is the folio's serverVersion,
 * so raising that makes every part new. A free issue is granted to anyone; a priced one only to a
 * signed-in account that holds an entitlement for it. A grant is kept for the requesting device
 * (sessionId), and the manifest, metadata and parts of a priced issue are served only to a device
 * holding one.
 */
public class DownloadEndpoints {

	private static final String SESSION_ID = "sessionId";

	private final DistributionServer _server;
	private final EntitlementServer _entitlements;
	/** Folio ids granted, per sessionId. */
	private final Map<String, Set<String>> _grants = new ConcurrentHashMap<String, Set<String>>();
	/** Download-complete nonces handed out and not yet used, with their folio id. */
	private final Map<String, String> _nonces = new ConcurrentHashMap<String, String>();

	public DownloadEndpoints(DistributionServer server, EntitlementServer entitlements) {
		_server = server;
		_entitlements = entitlements;
		server.route("/verifyPurchaseAllowed", this::verifyPurchaseAllowed);
		server.route(".*/issues/([^/]+)/catalog/v2/(\\d+)", this::verifyEntitlement);
		server.route(".*/issues/([^/]+)/manifest/(\\d+)", (exchange, path) -> issue(exchange, path, false));
		server.route(".*/issues/([^/]+)/(\\d+)/articles/metadata", (exchange, path) -> issue(exchange, path, true));
		server.route(".*/issues/([^/]+)/articles/([^/]+)/(\\d+)", this::part);
		server.route(".*/issues/([^/]+)/issueDownloadComplete", this::downloadComplete);
	}

	// GET /verifyPurchaseAllowed?accountId: downloads are allowed for a named account.
	private void verifyPurchaseAllowed(HttpExchange exchange, Matcher path) throws IOException {
		String accountId = DistributionServer.params(exchange).get("accountId");
		status(exchange, accountId != null && !accountId.isEmpty());
	}

	// POST {subpath}/issues/{id}/catalog/v2/{version}, body broker=noChargeStore or entitlementTicket=T.
	private void verifyEntitlement(HttpExchange exchange, Matcher path) throws IOException {
		Map<String, String> params = DistributionServer.params(exchange);
		File dir = _server.folioDir(path.group(1));
		if (!new File(dir, "Folio.xml").isFile()) {
			DistributionServer.send(exchange, 404, null, null);
			return;
		}
		Map<String, String> issue = DistributionServer.issueAttributes(dir);
		String productId = issue.get("productId") != null ? issue.get("productId") : path.group(1);
		if (!isFree(issue) && !_entitlements.isEntitled(params.get("entitlementTicket"), params.get(SESSION_ID), productId)) {
			DistributionServer.send(exchange, 403, null, null);
			return;
		}
		_grants.computeIfAbsent(String.valueOf(params.get(SESSION_ID)), k -> ConcurrentHashMap.newKeySet()).add(path.group(1));
		String nonce = UUID.randomUUID().toString();
		_nonces.put(nonce, path.group(1));
		DistributionServer.sendXml(exchange, "<result downloadCompleteNonce=\"" + nonce + "\"/>\n");
	}

	// GET {subpath}/issues/{id}/manifest/{version} and {subpath}/issues/{id}/{version}/articles/metadata: the
	// issue with its sections and articles; the metadata adds the article attributes of the Folio.xml.
	private void issue(HttpExchange exchange, Matcher path, boolean withMetadata) throws IOException {
		File dir = _server.folioDir(path.group(1));
		Map<String, String> issue = grantedIssue(exchange, dir, path.group(2));
		if (issue == null) {
			return;
		}
		String version = issue.get("serverVersion");
		Element folio = folioXml(dir);
		StringBuilder xml = new StringBuilder(DistributionServer.element("issue", issue)).append(">\n");
		xml.append("<section name=\"\" serverVersion=\"").append(version).append("\"/>\n");
		NodeList sections = folio.getElementsByTagName("section");
		for (int i = 0; i < sections.getLength(); i++) {
			xml.append(DistributionServer.element("section", attributes((Element) sections.item(i)))).append("/>\n");
		}
		NodeList articles = folio.getElementsByTagName("article");
		for (int i = 0; i < articles.getLength(); i++) {
			Map<String, String> article = attributes((Element) articles.item(i));
			Map<String, String> part = new LinkedHashMap<String, String>();
			for (String name : new String[] { "id", "section", "downloadPriority" }) {
				if (article.containsKey(name)) {
					part.put(name, article.get(name));
				}
			}
			if (withMetadata) {
				part.putAll(article);
			}
			byte[] archive = archive(dir, article.get("id"));
			part.put("serverId", article.get("id"));
			part.put("serverVersion", version);
			part.put("downloadSize", String.valueOf(archive.length));
			part.put("md5", md5(archive));
			xml.append(DistributionServer.element("article", part)).append("/>\n");
		}
		DistributionServer.sendXml(exchange, xml.append("</issue>\n").toString());
	}

	// GET {subpath}/issues/{id}/articles/{serverId}/{version}, Range: bytes=N-: the part's zip from byte N.
	private void part(HttpExchange exchange, Matcher path) throws IOException {
		File dir = _server.folioDir(path.group(1));
		if (grantedIssue(exchange, dir, path.group(3)) == null) {
			return;
		}
		if (!new File(dir, path.group(2)).isDirectory()) {
			DistributionServer.send(exchange, 404, null, null);
			return;
		}
		byte[] archive = archive(dir, path.group(2));
		String range = exchange.getRequestHeaders().getFirst("Range");
		int start = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
		if (start == 0) {
			DistributionServer.send(exchange, 200, "application/zip", archive);
		} else if (start < archive.length) {
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (archive.length - 1) + "/" + archive.length);
			byte[] rest = new byte[archive.length - start];
			System.arraycopy(archive, start, rest, 0, rest.length);
			DistributionServer.send(exchange, 206, "application/zip", rest);
		} else {
			DistributionServer.send(exchange, 416, null, null);
		}
	}

	// GET {subpath}/issues/{id}/issueDownloadComplete?nonce=N: ok once per nonce handed out for this issue.
	private void downloadComplete(HttpExchange exchange, Matcher path) throws IOException {
		String nonce = DistributionServer.params(exchange).get("nonce");
		status(exchange, nonce != null && _nonces.remove(nonce, path.group(1)));
	}

	/**
	 * The issue's attributes when the folio exists at this version and is free or granted to the
	 * requesting device; otherwise the refusal is sent and null returned.
	 */
	private Map<String, String> grantedIssue(HttpExchange exchange, File dir, String version) throws IOException {
		if (!new File(dir, "Folio.xml").isFile()) {
			DistributionServer.send(exchange, 404, null, null);
			return null;
		}
		Map<String, String> issue = DistributionServer.issueAttributes(dir);
		Set<String> granted = _grants.get(String.valueOf(DistributionServer.params(exchange).get(SESSION_ID)));
		if (!isFree(issue) && (granted == null || !granted.contains(dir.getName()))) {
			DistributionServer.send(exchange, 403, null, null);
			return null;
		}
		if (!version.equals(issue.get("serverVersion"))) {
			DistributionServer.send(exchange, 404, null, null);
			return null;
		}
		return issue;
	}

	private static boolean isFree(Map<String, String> issue) {
		return Boolean.parseBoolean(issue.get("isFree"));
	}

	private static void status(HttpExchange exchange, boolean ok) throws IOException {
		DistributionServer.sendXml(exchange, "<result status=\"" + (ok ? "ok" : "refused") + "\"/>\n");
	}

	private static Element folioXml(File dir) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "Folio.xml")).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("Unreadable Folio.xml in " + dir, e);
		}
	}

	private static Map<String, String> attributes(Element element) {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		NamedNodeMap map = element.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
		}
		return attributes;
	}

	/**
	 * The part's zip: the folio's Folio.xml and every file of the article folder, in path order and
	 * with a fixed time, so the same files always give the same bytes (and a resumed download fits).
	 */
	static byte[] archive(File folioDir, String folder) throws IOException {
		List<File> files = new ArrayList<File>();
		files.add(new File(folioDir, "Folio.xml"));
		try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(new File(folioDir, folder).toPath())) {
			paths.filter(Files::isRegularFile).sorted().forEach(p -> files.add(p.toFile()));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File file : files) {
				ZipEntry entry = new ZipEntry(folioDir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'));
				entry.setTime(0);
				zip.putNextEntry(entry);
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	static String md5(byte[] bytes) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
