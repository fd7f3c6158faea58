/*
 * Reads entitlement lists, tickets and error codes from XML strings with EntitlementXmlParser,
 * including what each read gives when an attribute is absent.
 */
package ch.lorleto.cr7_01.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EntitlementXmlParserTest {

	/**
	 * The parser is used as-is, with no server or application set-up.
	 */
	private final EntitlementXmlParser _parser = new EntitlementXmlParser();

	private static InputStream xml(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void readsEveryEntitlement() throws Exception {
		List<Entitlement> entitlements = _parser.parseEntitlements(xml("<entitlements>"
				+ "<entitlement productId=\"p1\" type=\"integrator\" subscriberId=\"s\" subscriberType=\"t\"/>"
				+ "<entitlement productId=\"p2\" type=\"receipt\"/></entitlements>"));

		assertEquals(2, entitlements.size());
		assertEquals(new Entitlement("p1", "integrator", "s", "t"), entitlements.get(0));
		// Missing subscriber attributes come back as null.
		assertEquals(new Entitlement("p2", "receipt", null, null), entitlements.get(1));
	}

	@Test
	public void ticketOrNoneWhenExpired() throws Exception {
		assertEquals("T1", _parser.parseTicket(xml("<result ticket=\"T1\"/>")));
		// A result without a ticket gives null.
		assertNull(_parser.parseTicket(xml("<result/>")));
	}

	@Test
	public void errorCodeOfRefusalElseZero() throws Exception {
		assertEquals(100, _parser.parseErrorCode(xml("<result errorCode=\"100\"/>")));
		// A result without an error code gives 0.
		assertEquals(0, _parser.parseErrorCode(xml("<result/>")));
	}
}
