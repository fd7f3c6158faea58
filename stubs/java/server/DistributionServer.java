package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the distribution server (fulfillment edge and origin) and the configuration
 * service, on 127.0.0.1 only. Every answer is computed from the folio folders under the folios
 * directory: each holds the folio's Folio.xml (folder name = folio id) and issue.properties with the
 * server-only data (price, isFree, productId, date, ..., and "cover", the image served as its
 * library preview). Other stand-in endpoints are added with route(...), one line each below.
 * Start: java -cp target/classes server.DistributionServer [port, default 8080] [folios dir, default stubs/folios]
 */
public class DistributionServer {

	/** Serves one request whose path matched the route's pattern. */
	public interface Endpoint {
		void serve(HttpExchange exchange, Matcher path) throws IOException;
	}

	/** Path under which the configuration service places the direct entitlement ("external_signin") role. */
	public static final String DIRECT_ENTITLEMENT_PATH = "/direct";

	private static final String ISSUE_PROPERTIES = "issue.properties";

	private final HttpServer _server;
	private final ExecutorService _executor = Executors.newCachedThreadPool();
	private final File _foliosDir;
	private final Map<Pattern, Endpoint> _routes = new LinkedHashMap<Pattern, Endpoint>();

	public DistributionServer(int port, File foliosDir) throws IOException {
		_foliosDir = foliosDir;
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/", this::dispatch);
		_server.setExecutor(_executor);

		route("/issues", this::issues);
		route(".*/issues/([^/]+)/libraryPreview/.*", this::libraryPreview);
		route("/config/viewerRoleEndpoints", this::viewerRoleEndpoints);
		// The other stand-in endpoints, one line each:
		new DownloadEndpoints(this, new EntitlementServer(this, new File(foliosDir, "entitlement.properties")));
	}

	public static void main(String[] args) throws IOException {
		DistributionServer server = new DistributionServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				new File(args.length > 1 ? args[1] : "stubs/folios"));
		server.start();
		System.out.println("Stand-in distribution server on " + server.getBaseUrl());
	}

	public void start() {
		_server.start();
	}

	public void stop() {
		_server.stop(0);
		_executor.shutdownNow();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + _server.getAddress().getPort();
	}

	/** Adds an endpoint for the request paths the regular expression matches (whole path, first route wins). */
	public void route(String pathRegex, Endpoint endpoint) {
		_routes.put(Pattern.compile(pathRegex), endpoint);
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		try {
			for (Map.Entry<Pattern, Endpoint> route : _routes.entrySet()) {
				Matcher path = route.getKey().matcher(exchange.getRequestURI().getPath());
				if (path.matches()) {
					route.getValue().serve(exchange, path);
					return;
				}
			}
			send(exchange, 404, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, null, null);
		} finally {
			exchange.close();
		}
	}

	// GET /issues: the issue list, or 304 when nothing changed since If-Modified-Since.
	private void issues(HttpExchange exchange, Matcher path) throws IOException {
		long lastModified = lastModified();
		exchange.getResponseHeaders().set("Last-Modified",
				DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(lastModified), ZoneOffset.UTC)));
		String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= lastModified) {
			send(exchange, 304, null, null);
			return;
		}

		// targetDimension: "all" or the renditions the app supports, e.g. "1024x768,2048x1536"
		String renditions = params(exchange).get("targetDimension");
		StringBuilder xml = new StringBuilder("<issues>\n");
		for (File dir : folioDirs()) {
			Map<String, String> issue = issueAttributes(dir);
			if (renditions.equals("all") || Arrays.asList(renditions.split(",")).contains(issue.get("targetDimensions"))) {
				xml.append(element("issue", issue)).append("/>\n");
			}
		}
		sendXml(exchange, xml.append("</issues>\n").toString());
	}

	// GET {subpath}/issues/{id}/libraryPreview/{orientation}/{version}: the folio's cover image.
	private void libraryPreview(HttpExchange exchange, Matcher path) throws IOException {
		File dir = folioDir(path.group(1));
		String cover = dir.isDirectory() ? properties(dir).getProperty("cover") : null;
		if (cover == null) {
			send(exchange, 404, null, null);
		} else {
			send(exchange, 200, "image/png", Files.readAllBytes(new File(dir, cover).toPath()));
		}
	}

	// GET /config/viewerRoleEndpoints?accountId&integratorId: an integrator signs in at the
	// direct entitlement endpoint.
	private void viewerRoleEndpoints(HttpExchange exchange, Matcher path) throws IOException {
		Map<String, String> params = params(exchange);
		StringBuilder xml = new StringBuilder("<endpoints>\n");
		String integratorId = params.get("integratorId");
		if (integratorId != null && !integratorId.isEmpty()) {
			xml.append("<endpoint role=\"external_signin\" url=\"").append(xml(getBaseUrl() + DIRECT_ENTITLEMENT_PATH)).append("\"/>\n");
		}
		sendXml(exchange, xml.append("</endpoints>\n").toString());
	}

	/** The newest modification time under the folios directory, in whole seconds (as HTTP dates are). */
	private long lastModified() throws IOException {
		long newest;
		try (Stream<java.nio.file.Path> files = Files.walk(_foliosDir.toPath())) {
			newest = files.mapToLong(file -> file.toFile().lastModified()).max().getAsLong();
		}
		return newest / 1000 * 1000;
	}

	/** The folio folders (those with a Folio.xml), by name. */
	public List<File> folioDirs() {
		List<File> dirs = new ArrayList<File>();
		File[] files = _foliosDir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File dir : files) {
				if (new File(dir, "Folio.xml").isFile()) {
					dirs.add(dir);
				}
			}
		}
		return dirs;
	}

	public File folioDir(String id) {
		return new File(_foliosDir, id);
	}

	public static Properties properties(File folioDir) throws IOException {
		Properties properties = new Properties();
		File file = new File(folioDir, ISSUE_PROPERTIES);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
		}
		return properties;
	}

	/**
	 * The attributes of the folio's <issue>: those of the Folio.xml root element, targetDimensions as
	 * "wide x narrow", then issue.properties (but "cover"), and both preview versions = serverVersion.
	 */
	public static Map<String, String> issueAttributes(File folioDir) throws IOException {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(folioDir, "Folio.xml")).getDocumentElement();
			NamedNodeMap rootAttributes = root.getAttributes();
			for (int i = 0; i < rootAttributes.getLength(); i++) {
				attributes.put(rootAttributes.item(i).getNodeName(), rootAttributes.item(i).getNodeValue());
			}
			NodeList dimensions = root.getElementsByTagName("targetDimensions");
			if (dimensions.getLength() > 0) {
				Element dimension = (Element) dimensions.item(0);
				attributes.put("targetDimensions", dimension.getAttribute("wideDimension") + "x" + dimension.getAttribute("narrowDimension"));
			}
		} catch (Exception e) {
			throw new IOException("Unreadable Folio.xml in " + folioDir, e);
		}
		Properties properties = properties(folioDir);
		for (String name : properties.stringPropertyNames()) {
			attributes.put(name, properties.getProperty(name));
		}
		attributes.remove("cover");
		attributes.put("portraitPreviewVersion", attributes.get("serverVersion"));
		attributes.put("landscapePreviewVersion", attributes.get("serverVersion"));
		return attributes;
	}

	/** "<name a="1" ..." without the closing "/>" or ">", the values escaped. */
	public static String element(String name, Map<String, String> attributes) {
		StringBuilder element = new StringBuilder("<").append(name);
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			element.append(' ').append(attribute.getKey()).append("=\"").append(xml(attribute.getValue())).append('"');
		}
		return element.toString();
	}

	public static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The query parameters and, for a form body, its parameters (this reads the request body). */
	public static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String text : new String[] { exchange.getRequestURI().getRawQuery(), body }) {
			if (text != null && !text.isEmpty()) {
				for (String pair : text.split("&")) {
					int equals = pair.indexOf('=');
					params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
							equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	public static void sendXml(HttpExchange exchange, String xml) throws IOException {
		send(exchange, 200, "application/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	/** A null body sends none (e.g. 304, 404). */
	public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
