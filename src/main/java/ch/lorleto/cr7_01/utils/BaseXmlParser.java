package ch.lorleto.cr7_01.utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Pull-parser helpers shared by the XML response parsers.
 */
public abstract class BaseXmlParser {

    /**
     * A parser on the stream, at the start of the document (encoding detected from the document).
     */
    protected XmlPullParser createParser(InputStream stream) throws XmlPullParserException {
        XmlPullParser parser = PullParserFactory.getInstance().buildParser();
        parser.setInput(stream, null);
        return parser;
    }

    /**
     * Reads the text of the element whose start tag is current and consumes its end tag. An empty
     * element gives "".
     */
    protected String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException {
        String text = "";
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.nextTag();
        }
        return text;
    }

    /**
     * Skips the element whose start tag is current, children included, up to its end tag.
     */
    protected void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }
}
