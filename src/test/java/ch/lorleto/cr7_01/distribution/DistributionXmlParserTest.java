/*
 * Runs DistributionXmlParser on issue lists from the local distribution server and on short XML
 * strings, covering folio fields, manifest order, status, ticket and entitlement verification
 * responses, and the exceptions for malformed input. A fresh server is started before each test
 * and stopped after it.
 */
package ch.lorleto.cr7_01.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ch.lorleto.cr7_01.model.vo.FolioDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.DistributionServer;

/**
 * Runs on a plain Application, so none of the app's own start-up is needed to parse.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DistributionXmlParserTest {

	private DistributionServer _server;

	@Before
	public void startServer() throws IOException {
		// Serves the stub folios; the tests reach it through getBaseUrl.
		_server = new DistributionServer(0, new File("stubs/folios"));
		_server.start();
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	/**
	 * Wraps an XML literal as a UTF-8 byte stream for the parser.
	 */
	private static InputStream xml(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void readsTheServersIssueListForTheSupportedRendition() throws Exception {
		// Asks for the issues of the 480 x 320 rendition only.
		HttpURLConnection connection = (HttpURLConnection) new URL(_server.getBaseUrl() + "/issues?targetDimension=480x320").openConnection();
		List<FolioDescriptor> issues = DistributionXmlParser.parseFolioCollectionXml(connection.getInputStream());

		// Two issues, in the server's order: the priced one first, then the free sample.
		assertEquals(2, issues.size());
		FolioDescriptor priced = issues.get(0);
		FolioDescriptor free = issues.get(1);
		assertEquals("priced", priced.id);
		assertEquals("Issue 2", priced.folioNumber);
		assertEquals(Integer.valueOf(1), priced.serverVersion);
		assertEquals(Boolean.FALSE, priced.isFree);
		assertEquals("CHF 2.00", priced.price);
		assertEquals("ch.lorleto.cr7_01.issue2", priced.productId);
		assertEquals(480, priced.targetDimensions.wideDimension);
		assertEquals("sample", free.id);
		assertEquals("Sample Magazine", free.magazineTitle);
		assertEquals(Boolean.TRUE, free.isFree);
		// Dates are parsed into comparable values; the free sample is dated before the priced
		// issue.
		assertTrue(free.date.before(priced.date));
	}

	@Test(expected = DistributionParserException.class)
	public void malformedListFails() throws Exception {
		// The issue element is never closed, so the XML is not well formed.
		DistributionXmlParser.parseFolioCollectionXml(xml("<issues><issue id=\"a\"></issues>"));
	}

	@Test(expected = DistributionParserException.class)
	public void valueNotFittingItsFieldFails() throws Exception {
		// "one" cannot be read as the integer server version, so parsing fails instead of leaving
		// the field empty.
		DistributionXmlParser.parseFolioCollectionXml(xml("<issues><issue id=\"a\" serverVersion=\"one\"/></issues>"));
	}

	@Test
	public void manifestGivesSectionsAndArticlesInOrder() throws Exception {
		// A section with an empty name still counts, and the second article has only an id.
		FolioDescriptor manifest = DistributionXmlParser.parseManifestResponse(xml("<issue id=\"a\" serverVersion=\"2\">"
				+ "<section name=\"\" serverVersion=\"2\"/><article id=\"x\" md5=\"m\" downloadSize=\"10\" downloadPriority=\"high\"/>"
				+ "<article id=\"y\"/></issue>"));

		assertEquals(1, manifest.sectionDescriptors.size());
		assertEquals("x", manifest.articleDescriptors.get(0).id);
		assertEquals(Long.valueOf(10), manifest.articleDescriptors.get(0).downloadSize);
		// "high" maps to the HIGH download priority.
		assertEquals(ch.lorleto.cr7_01.model.vo.DownloadPriority.HIGH, manifest.articleDescriptors.get(0).downloadPriority);
		// Each article's index is its position in the manifest, so the second article gets 1.
		assertEquals(Integer.valueOf(1), manifest.articleDescriptors.get(1).index);
	}

	@Test
	public void statusIsOkOnlyForOk() throws Exception {
		// Only the status value "ok" reads as true; any other, such as "refused", reads as false.
		assertTrue(DistributionXmlParser.parseStatusResponse(xml("<result status=\"ok\"/>")));
		assertFalse(DistributionXmlParser.parseStatusResponse(xml("<result status=\"refused\"/>")));
	}

	@Test(expected = IOException.class)
	public void unreadableStatusIsAnIOException() throws Exception {
		// A truncated document surfaces as an IOException.
		DistributionXmlParser.parseStatusResponse(xml("<result"));
	}

	@Test
	public void ticketAndNonce() throws Exception {
		assertEquals("T", DistributionXmlParser.parseTicketResponse(xml("<result ticket=\"T\"/>")));
		EntitlementVerificationResponse verification = DistributionXmlParser.parseEntitlementVerificationResponse(
				xml("<result downloadCompleteNonce=\"N\"><issue id=\"a\" serverVersion=\"3\"/></result>"));
		assertEquals("N", verification.downloadCompleteNonce);
		assertEquals(Integer.valueOf(3), verification.folioDescriptor.serverVersion);
	}
}
