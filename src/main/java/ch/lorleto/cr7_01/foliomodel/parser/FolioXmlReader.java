/*
 * Turns folio and article manifests into model objects by pulling XML events and writing public
 * fields through reflection. The two public readers walk their known top-level children.
 * Everything else goes through readObject and readInto, where assign maps attributes and readChild
 * maps child elements onto fields of the same name, and readValue picks how each field type is
 * built. Every reader is entered on a start tag and returns only after its matching end tag, which
 * nextChild and skip maintain. Parse, IO and runtime failures all surface as FolioReaderException
 * naming the manifest folder.
 */
package ch.lorleto.cr7_01.foliomodel.parser;

import android.graphics.Rect;
import android.net.Uri;

import ch.lorleto.cr7_01.foliomodel.Asset;
import ch.lorleto.cr7_01.foliomodel.ChangeStateOverlayAction;
import ch.lorleto.cr7_01.foliomodel.Dimension;
import ch.lorleto.cr7_01.foliomodel.IOverlayBinding;
import ch.lorleto.cr7_01.foliomodel.LayoutType;
import ch.lorleto.cr7_01.foliomodel.MatchOverlayBinding;
import ch.lorleto.cr7_01.foliomodel.MultiStateOverlay;
import ch.lorleto.cr7_01.foliomodel.NextStateOverlayAction;
import ch.lorleto.cr7_01.foliomodel.OnEventOverlayBinding;
import ch.lorleto.cr7_01.foliomodel.OpenLinkAction;
import ch.lorleto.cr7_01.foliomodel.Overlay;
import ch.lorleto.cr7_01.foliomodel.OverlayAction;
import ch.lorleto.cr7_01.foliomodel.PdfAsset;
import ch.lorleto.cr7_01.foliomodel.PlaySlideshowOverlayAction;
import ch.lorleto.cr7_01.foliomodel.RasterAsset;
import ch.lorleto.cr7_01.foliomodel.ResetOverlayAction;
import ch.lorleto.cr7_01.foliomodel.ScrollableFrameOverlay;
import ch.lorleto.cr7_01.foliomodel.StopOverlayAction;
import ch.lorleto.cr7_01.foliomodel.SupportedOrientations;
import ch.lorleto.cr7_01.foliomodel.TargetDimension;
import ch.lorleto.cr7_01.foliomodel.Tile;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.FolioFactory;
import ch.lorleto.cr7_01.model.vo.ArticleDescriptor;
import ch.lorleto.cr7_01.model.vo.FolioDescriptor;
import ch.lorleto.cr7_01.model.vo.SectionDescriptor;
import ch.lorleto.cr7_01.utils.PullParserFactory;
import ch.lorleto.cr7_01.utils.UriUtils;
import ch.lorleto.cr7_01.utils.Version;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

/**
 * Reads the folio format: the top-level Folio.xml into a Folio, an article's own Folio.xml into an
 * ArticleDescriptor holding its pages. Attribute and element names are the model's field names
 * (see the README); relative file references resolve against the folio or article folder.
 */
public class FolioXmlReader {

	/**
	 * Maps an action element's type attribute to the class readValue builds. An unknown type
	 * throws and fails the whole manifest.
	 */
	private static final Map<String, Class<? extends OverlayAction>> ACTIONS = new HashMap<>();
	static {
		ACTIONS.put("openLink", OpenLinkAction.class);
		ACTIONS.put("nextState", NextStateOverlayAction.class);
		ACTIONS.put("changeState", ChangeStateOverlayAction.class);
		ACTIONS.put("playSlideshow", PlaySlideshowOverlayAction.class);
		ACTIONS.put("stop", StopOverlayAction.class);
		ACTIONS.put("reset", ResetOverlayAction.class);
	}

	/**
	 * Field-injected and used only by readTopLevelFolioXml, so that method needs an injector-built
	 * instance.
	 */
	@Inject FolioFactory _folioFactory;

	@Inject
	public FolioXmlReader() {
	}

	/**
	 * @return the Folio, injected and post-constructed, with its sections and parts
	 */
	public Folio readTopLevelFolioXml(InputStream in, Uri folioRootUri) throws FolioReaderException {
		return _folioFactory.createFolio(readFolioDescriptor(in, folioRootUri));
	}

	public FolioDescriptor readFolioDescriptor(InputStream in, Uri folioRootUri) throws FolioReaderException {
		try {
			// The parser now sits on the folio start tag, so assign reads the folio's own
			// attributes before its children are walked.
			XmlPullParser p = open(in, "folio");
			FolioDescriptor folio = new FolioDescriptor();
			// Parent folder for articles: each article's root becomes this folder plus its id.
			File root = new File(folioRootUri.getPath());
			assign(p, folio, folioRootUri);
			folio.root = root;
			while (nextChild(p)) {
				if (p.getName().equals("targetDimensions")) {
					// A later targetDimensions element replaces an earlier one.
					folio.targetDimensions = readObject(p, TargetDimension.class, folioRootUri);
				} else if (p.getName().equals("section")) {
					folio.sectionDescriptors.add(readObject(p, SectionDescriptor.class, folioRootUri));
				} else if (p.getName().equals("article")) {
					ArticleDescriptor article = readObject(p, ArticleDescriptor.class, folioRootUri);
					// Checked before use because the id names the article's folder.
					require(article.id, "article id");
					// 0-based position among article elements only; interleaved sections do not
					// shift it.
					article.index = folio.articleDescriptors.size();
					article.root = new File(root, article.id);
					folio.articleDescriptors.add(article);
				} else {
					skip(p);
				}
			}
			// Checked after all children, since a value may come from an attribute or from a child
			// element.
			require(folio.id, "folio id");
			require(folio.targetDimensions, "targetDimensions");
			if (folio.articleDescriptors.isEmpty()) {
				folio.orientation = SupportedOrientations.NONE; // no article to show in any orientation
			}
			return folio;
		} catch (XmlPullParserException | IOException | RuntimeException e) {
			// RuntimeException is caught as well, so number, enum and require failures also arrive
			// as FolioReaderException.
			throw new FolioReaderException("Invalid folio manifest in " + folioRootUri, e);
		}
	}

	/**
	 * Reads an article's manifest: target dimensions (the folio's if absent), layouts and tiles,
	 * and its overlays, each put on every tile its bounds meet.
	 */
	public ArticleDescriptor readArticleXml(InputStream in, Uri articleRootUri, TargetDimension folioDimensions)
			throws FolioReaderException {
		try {
			XmlPullParser p = open(in, "article");
			ArticleDescriptor article = new ArticleDescriptor();
			// Overlays are placed only after the loop, because a layout's tiles may come after the
			// overlays in the file.
			List<Overlay> overlays = new ArrayList<>();
			while (nextChild(p)) {
				if (p.getName().equals("targetDimensions")) {
					article.targetDimensions = readObject(p, TargetDimension.class, articleRootUri);
				} else if (p.getName().equals("layout")) {
					readLayout(p, article, articleRootUri);
				} else if (p.getName().equals("overlay")) {
					overlays.add(readOverlay(p, articleRootUri));
				} else {
					skip(p);
				}
			}
			if (article.targetDimensions == null) {
				// Falls back to the folio's dimensions, which may also be null.
				article.targetDimensions = folioDimensions;
			}
			// An overlay meeting two tiles goes on both. Example: with tiles 0..1024 and
			// 1024..2048, an overlay spanning 1000..1100 joins both, while one spanning 1024..1100
			// joins only the second, since touching edges do not intersect.
			for (Overlay overlay : overlays) {
				placeOnTiles(overlay, overlay.portraitBounds, article.portraitTiles);
				placeOnTiles(overlay, overlay.landscapeBounds, article.landscapeTiles);
			}
			return article;
		} catch (XmlPullParserException | IOException | RuntimeException e) {
			throw new FolioReaderException("Invalid article manifest in " + articleRootUri, e);
		}
	}

	private static void placeOnTiles(Overlay overlay, Rect bounds, List<Tile> tiles) {
		// Null bounds keep the overlay off that orientation's tiles; null tiles mean no layout was
		// read for it.
		if (bounds != null && tiles != null) {
			for (Tile tile : tiles) {
				if (Rect.intersects(tile.bounds, bounds)) {
					tile.overlays.add(overlay);
				}
			}
		}
	}

	/**
	 * Tiles lie side by side (HORIZONTAL) or one below the other (VERTICAL).
	 */
	private void readLayout(XmlPullParser p, ArticleDescriptor article, Uri base) throws XmlPullParserException, IOException {
		// Any orientation other than landscape, including a missing one, counts as portrait.
		boolean portrait = !"landscape".equalsIgnoreCase(p.getAttributeValue(null, "orientation"));
		// A missing layoutPolicy throws NullPointerException and an unknown one
		// IllegalArgumentException; the caller wraps both.
		LayoutType policy = LayoutType.valueOf(p.getAttributeValue(null, "layoutPolicy").toUpperCase(Locale.US));
		// A missing smoothScrolling gives false, not null.
		Boolean smooth = Boolean.valueOf(p.getAttributeValue(null, "smoothScrolling"));
		String pages = p.getAttributeValue(null, "pages");
		List<Tile> tiles = new ArrayList<>();
		// Running edge along the layout axis, so tiles sit end to end starting at 0.
		int offset = 0;
		while (nextChild(p)) {
			int width = intAttribute(p, "width");
			int height = intAttribute(p, "height");
			Tile tile = new Tile();
			tile.index = tiles.size();
			if (policy == LayoutType.HORIZONTAL) {
				// Example: widths 768 and 768 give bounds 0..768 and 768..1536, each as tall as
				// its own height.
				tile.bounds = new Rect(offset, 0, offset + width, height);
				offset += width;
			} else {
				tile.bounds = new Rect(0, offset, width, offset + height);
				offset += height;
			}
			// An attribute or child named like a Tile field, such as index or bounds, overwrites
			// the value set above.
			readInto(p, tile, base);
			tiles.add(tile);
		}
		// Optional; a non-numeric value throws NumberFormatException.
		Integer pageCount = pages != null ? Integer.valueOf(pages) : null;
		// A second layout for the same orientation replaces the first.
		if (portrait) {
			article.portraitLayoutPolicy = policy;
			article.isPortraitSmoothscrolling = smooth;
			article.portraitPages = pageCount;
			article.portraitTiles = tiles;
		} else {
			article.landscapeLayoutPolicy = policy;
			article.isLandscapeSmoothscrolling = smooth;
			article.landscapePages = pageCount;
			article.landscapeTiles = tiles;
		}
	}

	private Overlay readOverlay(XmlPullParser p, Uri base) throws XmlPullParserException, IOException {
		OverlayType type = OverlayType.fromString(p.getAttributeValue(null, "type"));
		// A missing or unknown type, or one with no overlay class, is refused.
		if (type == null || type.overlayClass == null) {
			throw new IllegalArgumentException("Unknown overlay type " + p.getAttributeValue(null, "type"));
		}
		Overlay overlay = instantiate(type.overlayClass);
		assign(p, overlay, base);
		// Kept as text because convert has no conversion to State; it is resolved once the states
		// are read.
		String defaultState = p.getAttributeValue(null, "defaultState");
		List<Overlay> portraitChildren = new ArrayList<>();
		List<Overlay> landscapeChildren = new ArrayList<>();
		while (nextChild(p)) {
			// A scrollable frame's children go into locals, not fields, and only feed the chunk
			// grids.
			if (overlay instanceof ScrollableFrameOverlay && p.getName().equals("portraitChildren")) {
				portraitChildren = readList(p, Overlay.class, base);
			} else if (overlay instanceof ScrollableFrameOverlay && p.getName().equals("landscapeChildren")) {
				landscapeChildren = readList(p, Overlay.class, base);
			} else {
				// Other children fill fields of the same name (bounds, bindings, states, assets);
				// unknown names are skipped.
				readChild(p, overlay, base);
			}
		}
		require(overlay.id, "overlay id");
		if (overlay instanceof MultiStateOverlay && defaultState != null) {
			MultiStateOverlay multiState = (MultiStateOverlay) overlay;
			// An id not among the states leaves defaultState null.
			multiState.defaultState = multiState.states.get(defaultState);
		}
		if (overlay instanceof ScrollableFrameOverlay) {
			ScrollableFrameOverlay frame = (ScrollableFrameOverlay) overlay;
			// Each grid buckets children by their bounds for the matching orientation.
			frame.portraitOverlayChunkGrid = chunkGrid(frame.portraitBounds, frame.portraitScrollableBounds, portraitChildren, true);
			frame.landscapeOverlayChunkGrid = chunkGrid(frame.landscapeBounds, frame.landscapeScrollableBounds, landscapeChildren, false);
		}
		return overlay;
	}

	/**
	 * Cuts the scrollable content into frame-sized chunks, [column][row], each listing the children
	 * that meet it.
	 */
	private static Overlay[][][] chunkGrid(Rect frame, Rect content, List<Overlay> children, boolean portrait) {
		if (frame == null || content == null) {
			// No grid for an orientation the frame lacks.
			return null;
		}
		// Example: content 1000 wide in a 400-wide frame gives ceil(2.5) = 3 columns, and the last
		// chunk reaches past the content edge.
		int columns = (int) Math.ceil((float) content.width() / frame.width());
		int rows = (int) Math.ceil((float) content.height() / frame.height());
		Overlay[][][] grid = new Overlay[columns][rows][];
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				// Chunk origins step by one frame size from the content's top-left corner.
				int left = content.left + x * frame.width();
				int top = content.top + y * frame.height();
				Rect chunk = new Rect(left, top, left + frame.width(), top + frame.height());
				List<Overlay> inChunk = new ArrayList<>();
				for (Overlay child : children) {
					Rect bounds = portrait ? child.portraitBounds : child.landscapeBounds;
					if (bounds != null && Rect.intersects(chunk, bounds)) {
						inChunk.add(child);
					}
				}
				// Every cell holds an array, which is empty when no child meets the chunk.
				grid[x][y] = inChunk.toArray(new Overlay[0]);
			}
		}
		return grid;
	}

	// Generic reading: attributes and child elements set the fields of the same name.

	private <T> T readObject(XmlPullParser p, Class<T> type, Uri base) throws XmlPullParserException, IOException {
		T object = instantiate(type);
		readInto(p, object, base);
		return object;
	}

	private void readInto(XmlPullParser p, Object object, Uri base) throws XmlPullParserException, IOException {
		// Attributes are applied first, so a child element with the same name overrides the
		// attribute's value.
		assign(p, object, base);
		while (nextChild(p)) {
			readChild(p, object, base);
		}
	}

	private void readChild(XmlPullParser p, Object object, Uri base) throws XmlPullParserException, IOException {
		// getField also finds inherited public fields, so Overlay's id and bounds apply to every
		// overlay subclass.
		Field field = field(object.getClass(), p.getName());
		if (field == null) {
			// Unknown elements are consumed with their whole subtree to keep the parser in step.
			skip(p);
		} else {
			set(field, object, readValue(p, field.getType(), field.getGenericType(), base));
		}
	}

	private Object readValue(XmlPullParser p, Class<?> type, Type genericType, Uri base)
			throws XmlPullParserException, IOException {
		if (type == Rect.class) {
			int x = intAttribute(p, "x");
			int y = intAttribute(p, "y");
			// Example: x=10 y=20 width=100 height=50 gives the Rect (10,20,110,70).
			Rect rect = new Rect(x, y, x + intAttribute(p, "width"), y + intAttribute(p, "height"));
			// Consumes any children so the parser ends on this element's end tag.
			skip(p);
			return rect;
		} else if (Asset.class.isAssignableFrom(type)) {
			return readAsset(p, base);
		} else if (List.class.isAssignableFrom(type)) {
			// The element type comes from the field's declared generic type; for example,
			// List<Asset> reads every child as an asset.
			return readList(p, typeArgument(genericType), base);
		} else if (Map.class.isAssignableFrom(type)) {
			// Any Map field is read as states keyed by id. A repeated id keeps its first position
			// but takes the later state.
			Map<String, MultiStateOverlay.State> states = new LinkedHashMap<>();
			for (MultiStateOverlay.State state : readList(p, MultiStateOverlay.State.class, base)) {
				states.put(state.id, state);
			}
			return states;
		} else if (Overlay.class.isAssignableFrom(type)) {
			// Nested overlays, such as a state's children, recurse through readOverlay.
			return readOverlay(p, base);
		} else if (type == IOverlayBinding.class) {
			// A match element gives a MatchOverlayBinding; any other element name gives an
			// OnEventOverlayBinding.
			Class<? extends IOverlayBinding> binding = p.getName().equals("match") ? MatchOverlayBinding.class : OnEventOverlayBinding.class;
			return readObject(p, binding, base);
		} else if (type == OverlayAction.class) {
			Class<? extends OverlayAction> action = ACTIONS.get(p.getAttributeValue(null, "type"));
			if (action == null) {
				throw new IllegalArgumentException("Unknown action type " + p.getAttributeValue(null, "type"));
			}
			return readObject(p, action, base);
		}
		// Any other type is built generically, e.g. TargetDimension or a State.
		return readObject(p, type, base);
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> readList(XmlPullParser p, Class<T> elementType, Uri base) throws XmlPullParserException, IOException {
		List<T> list = new ArrayList<>();
		// Each child element becomes one entry, whatever its name.
		while (nextChild(p)) {
			list.add((T) readValue(p, elementType, elementType, base));
		}
		return list;
	}

	/**
	 * href (relative to the base folder), width, height; a .pdf file gives a PDF page (page, 1-based).
	 */
	private static Asset readAsset(XmlPullParser p, Uri base) throws XmlPullParserException, IOException {
		String href = p.getAttributeValue(null, "href");
		// href is required, and intAttribute makes width and height required too.
		require(href, "asset href");
		Uri uri = UriUtils.resolveUri(base, href);
		Dimension size = new Dimension(intAttribute(p, "width"), intAttribute(p, "height"));
		String page = p.getAttributeValue(null, "page");
		// page is read before skip, because a pull parser exposes attributes only while on the
		// start tag.
		skip(p);
		// The extension test ignores case. Example: a.PDF with page 3 gives a PdfAsset for page 3,
		// a .pdf without page gives page 1, and other files ignore page.
		if (href.toLowerCase(Locale.US).endsWith(".pdf")) {
			return new PdfAsset(uri, size, page != null ? Integer.parseInt(page) : 1);
		}
		return new RasterAsset(uri, size);
	}

	private static void assign(XmlPullParser p, Object object, Uri base) {
		for (int i = 0; i < p.getAttributeCount(); i++) {
			Field field = field(object.getClass(), p.getAttributeName(i));
			if (field != null) {
				Object value = convert(field.getType(), p.getAttributeValue(i), base);
				// A null conversion (State, Rect, list or asset types) leaves the field alone, so
				// those fields are set only from child elements.
				if (value != null) {
					set(field, object, value);
				}
			}
		}
	}

	/**
	 * @return the value of the attribute for a field of that type, or null for a type read
	 *         otherwise (e.g. a state id)
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object convert(Class<?> type, String value, Uri base) {
		if (type == String.class) {
			return value;
		} else if (type == int.class || type == Integer.class) {
			// Example: "#FF0000" becomes opaque red 0xFFFF0000 and "12" becomes 12.
			return value.startsWith("#") ? colour(value) : Integer.valueOf(value);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(value);
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(value);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(value);
		} else if (type.isEnum()) {
			// Values are upper-cased first, so "horizontal" reads as HORIZONTAL; an unknown name
			// throws.
			return Enum.valueOf((Class<Enum>) type, value.toUpperCase(Locale.US));
		} else if (type == Uri.class) {
			return UriUtils.resolveUri(base, value);
		} else if (type == Version.class) {
			return Version.fromString(value);
		} else if (type == Date.class) {
			try {
				// Dates must match yyyy-MM-dd; a value that does not parse becomes
				// IllegalArgumentException.
				return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value);
			} catch (ParseException e) {
				throw new IllegalArgumentException("Invalid date " + value, e);
			}
		}
		return null;
	}

	/**
	 * #RRGGBB (opaque) or #AARRGGBB.
	 */
	private static int colour(String value) {
		long argb = Long.parseLong(value.substring(1), 16);
		// Parsing as a long lets 8 hex digits above 0x7FFFFFFF fit before the int cast. Example:
		// #00FF00 has length 7, so FF alpha is added to give 0xFF00FF00, while #8000FF00 keeps
		// alpha 0x80.
		return (int) (value.length() == 7 ? argb | 0xFF000000L : argb);
	}

	private static Field field(Class<?> type, String name) {
		try {
			Field field = type.getField(name);
			// Static and final fields give null, so an attribute never writes a constant; missing
			// or non-public fields give null too.
			return Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) ? null : field;
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	private static void set(Field field, Object object, Object value) {
		try {
			field.set(object, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Builds an object through its shortest constructor, with null/0/false arguments; the
	 * attributes then set its fields.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T instantiate(Class<T> type) {
		Constructor<?> shortest = null;
		// Declared constructors include non-public ones; setAccessible below makes them callable.
		for (Constructor<?> constructor : type.getDeclaredConstructors()) {
			// On a tie, the first constructor found is kept.
			if (shortest == null || constructor.getParameterTypes().length < shortest.getParameterTypes().length) {
				shortest = constructor;
			}
		}
		Class<?>[] parameterTypes = shortest.getParameterTypes();
		Object[] arguments = new Object[parameterTypes.length];
		for (int i = 0; i < arguments.length; i++) {
			Class<?> parameter = parameterTypes[i];
			// Primitives get their zero from convert ("0" to int, long or float) and object
			// parameters get null. Example: ButtonOverlay(String id) is called with null and
			// assign sets id afterwards.
			arguments[i] = parameter == boolean.class ? Boolean.FALSE : parameter.isPrimitive() ? convert(parameter, "0", null) : null;
		}
		try {
			shortest.setAccessible(true);
			return (T) shortest.newInstance(arguments);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + type, e);
		}
	}

	private static Class<?> typeArgument(Type genericType) {
		// Uses the first type argument, so the field must declare a concrete element class such as
		// List<Overlay>.
		return (Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0];
	}

	// Pull parser navigation

	private static XmlPullParser open(InputStream in, String rootElement) throws XmlPullParserException, IOException {
		XmlPullParser p = PullParserFactory.getInstance().buildParser();
		p.setInput(in, null);
		// nextTag moves past the prolog and whitespace to the root start tag; require then throws
		// if its name differs.
		p.nextTag();
		p.require(XmlPullParser.START_TAG, null, rootElement);
		return p;
	}

	/**
	 * Moves to the next child element of the current one; false at the current one's end.
	 */
	private static boolean nextChild(XmlPullParser p) throws XmlPullParserException, IOException {
		while (true) {
			// Text, comments and other events are passed over.
			int event = p.next();
			if (event == XmlPullParser.START_TAG) {
				// The parser now sits on the child's start tag, and the caller must consume
				// through its end tag before calling again.
				return true;
			} else if (event == XmlPullParser.END_TAG) {
				return false;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Unexpected end of document");
			}
		}
	}

	private static void skip(XmlPullParser p) throws XmlPullParserException, IOException {
		// Recurses once per child, so it returns on the end tag of the element it started on.
		// Example: for <a><b/><c><d/></c></a> it consumes everything through </a>.
		while (nextChild(p)) {
			skip(p);
		}
	}

	private static int intAttribute(XmlPullParser p, String name) {
		String value = p.getAttributeValue(null, name);
		require(value, name);
		// A non-numeric value throws NumberFormatException, which the public readers turn into
		// FolioReaderException.
		return Integer.parseInt(value);
	}

	private static void require(Object value, String what) {
		if (value == null) {
			throw new IllegalArgumentException("Missing " + what);
		}
	}
}
