/*
 * Reads the sample folio from the stub files with FolioXmlReader and checks the article list, how
 * pages are placed for horizontal and vertical layouts, the overlays on each page, and that
 * malformed folio XML is rejected. The top-level Folio.xml is read first, and its descriptor
 * supplies each article's root folder and target dimensions, so readArticle needs a descriptor
 * from readFolioDescriptor.
 */
package ch.lorleto.cr7_01.foliomodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Rect;
import android.net.Uri;

import ch.lorleto.cr7_01.foliomodel.ButtonOverlay;
import ch.lorleto.cr7_01.foliomodel.LayoutType;
import ch.lorleto.cr7_01.foliomodel.MatchOverlayBinding;
import ch.lorleto.cr7_01.foliomodel.MultiStateOverlay;
import ch.lorleto.cr7_01.foliomodel.NextStateOverlayAction;
import ch.lorleto.cr7_01.foliomodel.OnEventOverlayBinding;
import ch.lorleto.cr7_01.foliomodel.Overlay;
import ch.lorleto.cr7_01.foliomodel.PdfAsset;
import ch.lorleto.cr7_01.foliomodel.RasterAsset;
import ch.lorleto.cr7_01.foliomodel.ScrollableFrameOverlay;
import ch.lorleto.cr7_01.foliomodel.Tile;
import ch.lorleto.cr7_01.model.vo.ArticleDescriptor;
import ch.lorleto.cr7_01.model.vo.FolioDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FolioXmlReaderTest {

	/**
	 * Absolute, so paths built from it match the roots and URIs the reader derives.
	 */
	private static final File SAMPLE = new File("stubs/folios/sample").getAbsoluteFile();
	private final FolioXmlReader _reader = new FolioXmlReader();

	/**
	 * Reads the Folio.xml in the article's root folder, resolving resources against that folder
	 * and sizing pages with the folio's target dimensions.
	 */
	private ArticleDescriptor readArticle(FolioDescriptor folio, int index) throws Exception {
		File root = folio.articleDescriptors.get(index).root;
		try (InputStream in = new FileInputStream(new File(root, "Folio.xml"))) {
			return _reader.readArticleXml(in, Uri.fromFile(root), folio.targetDimensions);
		}
	}

	@Test
	public void readsTheSampleFolioWithItsPagesAndOverlays() throws Exception {
		FolioDescriptor folio;
		try (InputStream in = new FileInputStream(new File(SAMPLE, "Folio.xml"))) {
			folio = _reader.readFolioDescriptor(in, Uri.fromFile(SAMPLE));
		}
		assertEquals("sample", folio.id);
		assertEquals(480, folio.targetDimensions.wideDimension);
		List<String> ids = new ArrayList<>();
		for (ArticleDescriptor article : folio.articleDescriptors) {
			ids.add(article.id);
		}
		// Articles keep the order of the folio file.
		assertEquals(Arrays.asList("cover", "story", "pdfpage"), ids);
		// Each article's root is a folder named after its id in the folio folder.
		assertEquals(new File(SAMPLE, "story"), folio.articleDescriptors.get(1).root);

		// Horizontal pages lie side by side; an overlay is on the page its bounds meet.
		ArticleDescriptor cover = readArticle(folio, 0);
		Tile second = cover.portraitTiles.get(1);
		// The second horizontal page of a 320-wide folio starts at x = 1 x 320 = 320 and ends at
		// 640, at full height 480.
		assertEquals(new Rect(320, 0, 640, 480), second.bounds);
		// The page image resolves to a file under the article's StackResources folder.
		assertEquals(new File(SAMPLE, "cover/StackResources/p2.png").getPath(), second.content.uri.getPath());
		assertEquals("website", second.overlays.get(0).id);

		// Vertical pages lie one below the other.
		ArticleDescriptor story = readArticle(folio, 1);
		assertEquals(LayoutType.VERTICAL, story.portraitLayoutPolicy);
		assertTrue(story.isPortraitSmoothscrolling);
		// Vertical pages stack: the second starts at y = 480 and ends at 960, across the full 320
		// width.
		assertEquals(new Rect(0, 480, 320, 960), story.portraitTiles.get(1).bounds);
		MultiStateOverlay slideshow = (MultiStateOverlay) story.portraitTiles.get(0).overlays.get(0);
		// States keep their file order, and the default state is the first state object itself.
		assertEquals(Arrays.asList("s1", "s2", "s3"), new ArrayList<>(slideshow.states.keySet()));
		assertSame(slideshow.states.get("s1"), slideshow.defaultState);
		assertEquals("slide2", slideshow.states.get("s2").portraitChildren.get(0).id);
		ButtonOverlay button = (ButtonOverlay) story.portraitTiles.get(0).overlays.get(1);
		OnEventOverlayBinding click = (OnEventOverlayBinding) button.bindings.get(0);
		assertEquals(OnEventOverlayBinding.Type.CLICK, click.type);
		assertEquals("slideshow", ((NextStateOverlayAction) click.action).targetId);
		assertEquals("selected", ((MatchOverlayBinding) button.bindings.get(1)).attributeToSet);
		ScrollableFrameOverlay frame = (ScrollableFrameOverlay) story.portraitTiles.get(1).overlays.get(1);
		// The frame's chunk grid has an empty first chunk and the "inner" overlay in the second.
		assertEquals(0, frame.portraitOverlayChunkGrid[0][0].length);
		assertEquals("inner", frame.portraitOverlayChunkGrid[1][0][0].id);

		// A PDF page with its raster browse thumbnail; the article takes the folio's dimensions.
		ArticleDescriptor pdf = readArticle(folio, 2);
		Tile page = pdf.portraitTiles.get(0);
		// The page image is taken from page index 1 of the PDF.
		assertEquals(1, ((PdfAsset) page.content).pageIndex);
		assertTrue(page.browseThumbnail instanceof RasterAsset);
		// The article shares the folio's dimensions object instead of getting its own.
		assertSame(folio.targetDimensions, pdf.targetDimensions);

		// Collects the class names of every overlay on every portrait page of the three articles,
		// which must give exactly eight kinds.
		Set<String> kinds = new HashSet<>();
		for (ArticleDescriptor article : Arrays.asList(cover, story, pdf)) {
			for (Tile tile : article.portraitTiles) {
				for (Overlay overlay : tile.overlays) {
					kinds.add(overlay.getClass().getSimpleName());
				}
			}
		}
		assertEquals(new HashSet<>(Arrays.asList("ImageOverlay", "HyperlinkOverlay", "MultiStateOverlay", "ButtonOverlay",
				"ImageSequenceOverlay", "ScrollableFrameOverlay", "WebviewOverlay", "VideoOverlay")), kinds);
	}

	@Test(expected = FolioReaderException.class)
	public void malformedFolioXmlIsRejected() throws Exception {
		// The article element is never closed, so the top-level read must fail with the reader's
		// own exception.
		String xml = "<folio id=\"x\"><targetDimensions narrowDimension=\"1\" wideDimension=\"2\"/><article id=\"a\"></folio>";
		_reader.readTopLevelFolioXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), Uri.fromFile(SAMPLE));
	}
}
