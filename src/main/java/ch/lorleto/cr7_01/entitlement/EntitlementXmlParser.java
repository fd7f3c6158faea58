package ch.lorleto.cr7_01.entitlement;

import ch.lorleto.cr7_01.utils.BaseXmlParser;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the entitlement server's answers:
 * <ul>
 * <li>entitlements: {@code <entitlements><entitlement productId="" type="" subscriberId="" subscriberType=""/>...</entitlements>}</li>
 * <li>ticket (as the distribution server's): {@code <result ticket="T"/>}, no or an empty ticket when it expired</li>
 * <li>receipt registration: {@code <result/>} when accepted, {@code <result errorCode="100"/>} when refused</li>
 * </ul>
 * Every method closes the stream.
 */
@Singleton
public class EntitlementXmlParser extends BaseXmlParser {

   @Inject
   EntitlementXmlParser() {
   }

   public List<Entitlement> parseEntitlements(InputStream stream) throws EntitlementParserException {
      List<Entitlement> entitlements = new ArrayList<Entitlement>();
      try {
         XmlPullParser parser = createParser(stream);
         while (moveTo(parser, "entitlement")) {
            entitlements.add(new Entitlement(parser.getAttributeValue(null, "productId"),
                  parser.getAttributeValue(null, "type"), parser.getAttributeValue(null, "subscriberId"),
                  parser.getAttributeValue(null, "subscriberType")));
         }
      } catch (IOException | XmlPullParserException e) {
         throw new EntitlementParserException(e);
      } finally {
         close(stream);
      }
      return entitlements;
   }

   /**
    * Returns the ticket, or null when the answer holds none.
    */
   public String parseTicket(InputStream stream) throws EntitlementParserException {
      return parseResultAttribute(stream, "ticket");
   }

   /**
    * Returns the result's error code, 0 when it has none.
    */
   public int parseErrorCode(InputStream stream) throws EntitlementParserException {
      String errorCode = parseResultAttribute(stream, "errorCode");
      try {
         return Strings.isNullOrEmpty(errorCode) ? 0 : Integer.parseInt(errorCode);
      } catch (NumberFormatException e) {
         throw new EntitlementParserException(e);
      }
   }

   private String parseResultAttribute(InputStream stream, String name) throws EntitlementParserException {
      try {
         XmlPullParser parser = createParser(stream);
         if (!moveTo(parser, "result")) {
            throw new EntitlementParserException(new XmlPullParserException("no result element"));
         }
         return parser.getAttributeValue(null, name);
      } catch (IOException | XmlPullParserException e) {
         throw new EntitlementParserException(e);
      } finally {
         close(stream);
      }
   }

   /**
    * Advances to the next start tag with the given name; false at the end of the document.
    */
   private boolean moveTo(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
      int event;
      while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
         if (event == XmlPullParser.START_TAG && tagName.equals(parser.getName())) {
            return true;
         }
      }
      return false;
   }

   private void close(InputStream stream) {
      try {
         stream.close();
      } catch (IOException e) {
         /* no-op */
      }
   }
}
