package ch.lorleto.cr7_01.distribution;

import ch.lorleto.cr7_01.foliomodel.TargetDimension;
import ch.lorleto.cr7_01.model.vo.ArticleDescriptor;
import ch.lorleto.cr7_01.model.vo.FolioDescriptor;
import ch.lorleto.cr7_01.model.vo.SectionDescriptor;
import ch.lorleto.cr7_01.utils.PullParserFactory;
import ch.lorleto.cr7_01.utils.Version;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the distribution server's XML answers. Elements <issue>, <section> and <article> fill a
 * FolioDescriptor, SectionDescriptor and ArticleDescriptor: each attribute sets the public field of the
 * same name (unknown names are skipped). Sections and articles belong to the enclosing issue. Other
 * answers are a <result> element whose attributes carry status, ticket or nonce.
 */
public class DistributionXmlParser {

	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/** The list of issues: one descriptor per <issue>, in document order. */
	public static List<FolioDescriptor> parseFolioCollectionXml(InputStream stream) throws DistributionParserException {
		return parse(stream, null).issues;
	}

	/** The first issue of a manifest answer, with its sections and articles. */
	public static FolioDescriptor parseManifestResponse(InputStream stream) throws DistributionParserException {
		return firstIssue(parse(stream, null));
	}

	/** Same document shape as the manifest; the server fills the article metadata attributes. */
	public static FolioDescriptor parseMetadataResponse(InputStream stream) throws DistributionParserException {
		return firstIssue(parse(stream, null));
	}

	public static EntitlementVerificationResponse parseEntitlementVerificationResponse(InputStream stream) throws DistributionParserException {
		Document document = parse(stream, "downloadCompleteNonce");
		EntitlementVerificationResponse response = new EntitlementVerificationResponse();
		response.downloadCompleteNonce = document.resultValue;
		response.folioDescriptor = document.issues.isEmpty() ? null : document.issues.get(0);
		return response;
	}

	/** The ticket of <result ticket="..."/>; null or empty when the server refused or expired it. */
	public static String parseTicketResponse(InputStream stream) throws DistributionParserException {
		return parse(stream, "ticket").resultValue;
	}

	/** True only for <result status="ok"/>; an unreadable answer is an IOException. */
	public static boolean parseStatusResponse(InputStream stream) throws IOException {
		try {
			return "ok".equals(parse(stream, "status").resultValue);
		} catch (DistributionParserException e) {
			throw new IOException(e);
		}
	}

	private static FolioDescriptor firstIssue(Document document) throws DistributionParserException {
		if (document.issues.isEmpty()) {
			throw new DistributionParserException("No issue element in the answer");
		}
		return document.issues.get(0);
	}

	private static class Document {
		List<FolioDescriptor> issues = new ArrayList<FolioDescriptor>();
		String resultValue;
	}

	private static Document parse(InputStream stream, String resultAttribute) throws DistributionParserException {
		Document document = new Document();
		FolioDescriptor issue = null;
		try {
			XmlPullParser parser = PullParserFactory.getInstance().buildParser();
			parser.setInput(stream, null);
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if ("issue".equals(name)) {
					issue = fill(new FolioDescriptor(), parser);
					document.issues.add(issue);
				} else if ("section".equals(name) && issue != null) {
					issue.sectionDescriptors.add(fill(new SectionDescriptor(), parser));
				} else if ("article".equals(name) && issue != null) {
					ArticleDescriptor article = fill(new ArticleDescriptor(), parser);
					article.index = issue.articleDescriptors.size();
					issue.articleDescriptors.add(article);
				} else if ("result".equals(name) && resultAttribute != null) {
					document.resultValue = parser.getAttributeValue(null, resultAttribute);
				}
			}
		} catch (XmlPullParserException | IOException | ParseException | RuntimeException e) {
			// RuntimeException: a value that does not fit its field, e.g. serverVersion="x"
			throw new DistributionParserException(e);
		}
		return document;
	}

	private static <T> T fill(T target, XmlPullParser parser) throws ParseException {
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			try {
				Field field = target.getClass().getField(parser.getAttributeName(i));
				field.set(target, value(field.getType(), parser.getAttributeValue(i)));
			} catch (NoSuchFieldException e) {
				// not a descriptor field: skipped
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return target;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object value(Class<?> type, String text) throws ParseException {
		if (type == String.class) {
			return text;
		} else if (type == Integer.class) {
			return Integer.valueOf(text);
		} else if (type == Long.class) {
			return Long.valueOf(text);
		} else if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf(text);
		} else if (type == Version.class) {
			return Version.fromString(text);
		} else if (type == Date.class) {
			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.parse(text);
		} else if (type == TargetDimension.class) {
			String[] wideAndNarrow = text.split("x");
			TargetDimension dimension = new TargetDimension();
			dimension.wideDimension = Integer.parseInt(wideAndNarrow[0]);
			dimension.narrowDimension = Integer.parseInt(wideAndNarrow[1]);
			return dimension;
		} else if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, text.toUpperCase(Locale.US));
		}
		throw new IllegalArgumentException("No attribute form for a field of type " + type.getName());
	}
}
