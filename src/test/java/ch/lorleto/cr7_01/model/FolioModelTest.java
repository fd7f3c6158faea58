/*
 * Checks the folio model built from the sample Folio.xml by FolioXmlReader from the application
 * graph. A persisted folio must read back from the DAO as a new object, with its articles, its
 * folio back-reference, its roots and its parts. FolioParse must load every article manifest and
 * report each load through that article's changed signal. readSample parses the XML with the
 * sample folder's file URI as base, so article roots resolve inside that folder.
 */
package ch.lorleto.cr7_01.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.foliomodel.parser.FolioXmlReader;
import ch.lorleto.cr7_01.model.operation.FolioParse;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.utils.factories.OperationFactory;

import dagger.ObjectGraph;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolioModelTest {

	/**
	 * The path is made absolute so that Uri.fromFile yields an absolute URI and the roots compare
	 * equal to new File(SAMPLE, ...).
	 */
	private static final File SAMPLE = new File("stubs/folios/sample").getAbsoluteFile();
	private final ObjectGraph _graph = MainApplication.getApplication().getApplicationGraph();

	private Folio readSample() throws Exception {
		try (InputStream in = new FileInputStream(new File(SAMPLE, "Folio.xml"))) {
			return _graph.get(FolioXmlReader.class).readTopLevelFolioXml(in, Uri.fromFile(SAMPLE));
		}
	}

	private static List<String> ids(List<Article> articles) {
		List<String> ids = new ArrayList<>();
		for (Article article : articles) {
			ids.add(article.getId());
		}
		return ids;
	}

	@Test
	public void aFolioAndItsPartsAreStoredAndReadBack() throws Exception {
		Folio folio = readSample();
		folio.persist();
		// Clearing the object cache forces queryForId to build a new object from storage.
		// Otherwise the cached instance could come back, which assertNotSame rules out.
		Folio.getDao().getObjectCache().clearAll();

		Folio stored = Folio.getDao().queryForId(folio.getLocalStorageId());
		assertNotSame(folio, stored);
		assertEquals("Sample Magazine", stored.getMagazineTitle());
		assertEquals(Arrays.asList("cover", "story", "pdfpage"), ids(stored.getArticles()));
		Article story = stored.getArticles().get(1);
		assertEquals("A Scrolling Story", story.getTitle());
		// The article's folio must be the very object that was loaded, not a second copy.
		assertSame(stored, story.getFolio());
		assertEquals(new File(SAMPLE, "story"), story.getRoot());
		assertEquals(3, stored.getSections().get("").getPartsMap().size());
	}

	@Test
	public void theLazyParseLoadsEveryArticleAndTellsItsListeners() throws Exception {
		Folio folio = readSample();
		final List<String> loaded = new ArrayList<>();
		for (final Article article : folio.getArticles()) {
			article.getChangedSignal().add(new Signal.Handler<List<PropertyChange<Article>>>() {
				@Override
				public void onDispatch(List<PropertyChange<Article>> changes) {
					// Only the first change of each dispatch is inspected. A load counts when that
					// change is "isArticleManifestLoaded".
					if (changes.get(0).getPropertyName().equals("isArticleManifestLoaded")) {
						loaded.add(article.getId());
					}
				}
			});
		}

		FolioParse parse = _graph.get(OperationFactory.class).createFolioParseOperation(folio, 1);
		parse.run();

		assertEquals(null, parse.getThrowable());
		// Loads are reported in the order story, pdfpage, cover, which is not the reading order
		// cover, story, pdfpage checked in the storage test.
		assertEquals(Arrays.asList("story", "pdfpage", "cover"), loaded);
		// The third article, pdfpage, has its first portrait tile pointing at page.pdf.
		assertTrue(folio.getArticles().get(2).getPortraitTiles().get(0).content.uri.getPath().endsWith("page.pdf"));
	}
}
