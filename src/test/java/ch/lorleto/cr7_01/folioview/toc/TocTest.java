/*
 * Checks TocActivity's list of articles and its navigation back into the reader, using
 * ReaderTest's edited sample and static helpers, so class setup delegates to ReaderTest. The test
 * runs both activities by hand. It opens the reader, taps to show the action bar, clicks the TOC
 * button, stops the reader and builds TocActivity from the intent the reader started. After a row
 * click it resumes the reader and checks where it landed.
 */
package ch.lorleto.cr7_01.folioview.toc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ch.lorleto.cr7_01.folioview.ReaderTest.click;
import static ch.lorleto.cr7_01.folioview.ReaderTest.folio;
import static ch.lorleto.cr7_01.folioview.ReaderTest.frames;
import static ch.lorleto.cr7_01.folioview.ReaderTest.openFromFolder;
import static ch.lorleto.cr7_01.folioview.ReaderTest.singleTap;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.lorleto.cr7_01.AppHost;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.folioview.FolioActivity;
import ch.lorleto.cr7_01.folioview.ReaderTest;
import ch.lorleto.cr7_01.folioview.view.ScrollView2D;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The table of contents, opened from the reader's action bar (ReaderTest's copy of the sample: the story is hidden
 * from the TOC).
 */
@RunWith(RobolectricTestRunner.class)
public class TocTest {

	@BeforeClass
	public static void startServer() throws Exception {
		ReaderTest.startServer();
	}

	@AfterClass
	public static void stopServer() {
		ReaderTest.stopServer();
	}

	@Test
	public void listsTheArticlesNotHiddenAndARowOpensThatArticle() throws Exception {
		ActivityController<FolioActivity> reader = openFromFolder();
		singleTap(reader.get(), 160, 300);
		click(reader.get(), R.id.toc_button);
		// The reader is paused and stopped before TocActivity is built, matching the order Android
		// uses when one activity covers another.
		reader.pause().stop();
		ActivityController<TocActivity> toc = Robolectric.buildActivity(TocActivity.class, shadowOf(reader.get()).getNextStartedActivity()).setup();

		List<TocListItemView> rows = AppHost.find(toc.get(), TocListItemView.class);
		// Two rows for the sample's three articles, because ReaderTest's setup hides the story.
		assertEquals(2, rows.size());
		String[][] texts = { { "Cover", "Welcome" }, { "A PDF Page", "Media" } };
		for (int i = 0; i < 2; i++) {
			assertEquals(texts[i][0], ((TextView) rows.get(i).findViewById(R.id.toc_article_title_text)).getText().toString());
			assertEquals(texts[i][1], ((TextView) rows.get(i).findViewById(R.id.toc_article_kicker_text)).getText().toString());
			assertNotNull(((ImageView) rows.get(i).findViewById(R.id.toc_article_thumbnail)).getDrawable());
		}

		// Row 1 is the PDF page, which is article 2 in the folio because the hidden story sits
		// between it and the cover, so the reader must land on focus index 2, not 1.
		shadowOf(AppHost.find(toc.get(), ListView.class).get(0)).performItemClick(1);
		assertTrue(toc.get().isFinishing());
		toc.pause();
		// The reader is resumed before TocActivity is stopped and destroyed, the platform's order
		// when returning. The 500 ms of frames then lets the scroll to the chosen article run.
		reader.restart().resume().postResume();
		toc.stop().destroy();
		frames(reader.get(), 500);
		assertEquals(2, folio().getScrollPosition().getFocusIndex());
		ScrollView2D folioScroll = AppHost.find(reader.get(), ScrollView2D.class).get(0);
		assertEquals(2 * folioScroll.getWidth(), folioScroll.getScrollX());
	}
}
