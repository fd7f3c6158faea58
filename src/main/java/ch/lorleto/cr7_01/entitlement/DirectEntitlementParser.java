package ch.lorleto.cr7_01.entitlement;

import ch.lorleto.cr7_01.utils.BaseXmlParser;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class does not parse the entire XML document. It only pulls the needed
 * information from the direct entitlement sign in response.
 *
 */
@Singleton
public class DirectEntitlementParser extends BaseXmlParser {

   /** The RESULT tag */
   public static final String RESULT_TAG = "result";

   /** The http response code attribute. */
   public static final String HTTP_RESPONSE_CODE_ATTR = "httpResponseCode";

   /** The error code attr. */
   public static final String ERROR_CODE_ATTR = "errorCode";

   /** The AUTH TOKEN tag */
   public static final String AUTH_TOKEN_TAG = "authToken";

   @Inject
   DirectEntitlementParser() {
   }

   /**
    * Builds the sign-in request body. A null username or password is sent as an empty element, and
    * both values are XML content escaped so characters such as < and & stay text.
    */
   public String createCredentialsPayload(String username, String password) throws DirectEntitlementParserException {
      Escaper escaper = XmlEscapers.xmlContentEscaper();
      String xmlFormat = "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>";
      // A null Locale makes String.format apply no localization.
      return String.format((Locale) null, xmlFormat, escaper.escape((username == null) ? "" : username),
            escaper.escape((password == null) ? "" : password));
   }

   /**
    * parse the sign in response.
    *
    * @param responseStream
    *           The input stream from the server. The input stream will be closed when parsing is complete.
    * @return the response object, will not be null.
    * @throws DirectEntitlementParserException
    */
   public DirectEntitlementResponse parseSignInResponse(InputStream responseStream)
         throws DirectEntitlementParserException {

      // Returned as is, with httpResponseCode -1 and a null token, when the stream is null or
      // contains neither tag.
      DirectEntitlementResponse response = new DirectEntitlementResponse();
      if (responseStream != null) {
         try {
            XmlPullParser parser = createParser(responseStream);

            // look for start tags for data values we need
            // the others are skipped
            int parserState = XmlPullParser.END_TAG;
            // Stops at the first END_TAG, or at END_DOCUMENT, that next() returns. Any element read or skipped inside
            // must be consumed through its own end tag, or the loop ends early.
            while ((parserState = parser.next()) != XmlPullParser.END_TAG
                  && parserState != XmlPullParser.END_DOCUMENT) {
               parserState = parser.getEventType();
               switch (parserState) {
               case XmlPullParser.START_TAG: {

                  String tagName = parser.getName();

                  if (tagName.equals(RESULT_TAG)) {

                     // A result tag with a missing or non-numeric httpResponseCode makes parseInt
                     // throw NumberFormatException, which is wrapped below.
                     response.httpResponseCode = Integer
                           .parseInt(parser.getAttributeValue(null, HTTP_RESPONSE_CODE_ATTR));
                     // Stays null when the attribute is absent.
                     response.errorCode = parser.getAttributeValue(null, ERROR_CODE_ATTR);
                  } else if (tagName.equals(AUTH_TOKEN_TAG)) {
                     response.token = readXmlTextNoFail(parser);
                  } else {
                     skipTag(parser);
                  }

                  break;
               } // case: START_TAG


               } // switch
            } // while

         } // try
         catch (IOException e) {
            // All three failure kinds are wrapped in one checked type, so callers handle a single
            // exception.
            throw new DirectEntitlementParserException(e);
         } catch (XmlPullParserException e) {
            throw new DirectEntitlementParserException(e);
         } catch (NumberFormatException e) {
            throw new DirectEntitlementParserException(e);
         } finally {
            // Closes the stream on every path, including parse failures. Close errors are ignored
            // so they do not replace the parse outcome.
            if (responseStream != null) {
               try {
                  responseStream.close();
               } catch (Exception e) {
                  /* no-op */
               }
            }
         }
      }
      return response;

   }
}
