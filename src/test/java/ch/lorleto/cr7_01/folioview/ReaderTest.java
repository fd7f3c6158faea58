/*
 * Drives FolioActivity the way a user does, on a sample folio copied and edited once per class.
 * openFromFolder launches the reader through the library's FolioOpenController. The gesture
 * helpers feed synthetic MotionEvents to the activity window, and frames then advances the main
 * looper and draws the decor view so that draw-time scroll animations move forward. Assertions
 * read the shared FolioViewModel's current folio and its scroll positions, alongside view
 * geometry. TocTest calls these static helpers and _sample, so startServer must run before
 * openFromFolder in both classes.
 */
package ch.lorleto.cr7_01.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import ch.lorleto.cr7_01.AppHost;
import ch.lorleto.cr7_01.LibraryActivity;
import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.content.AssetView;
import ch.lorleto.cr7_01.folioview.model.FolioViewModel;
import ch.lorleto.cr7_01.folioview.view.ArticleInfoView;
import ch.lorleto.cr7_01.folioview.view.ScrollView2D;
import ch.lorleto.cr7_01.library.CoverView;
import ch.lorleto.cr7_01.library.FolioOpenController;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.model.ContentImpl;
import ch.lorleto.cr7_01.model.Folio;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.DistributionServer;

/**
 * The reader's jobs as a user runs them: the sample folio opened from its cover after download or from its folder,
 * touched through the window (the program's gesture pipeline). Robolectric draws no frames by itself, so scroll
 * animations (run in draw) are driven by drawing the window every 16 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	private static DistributionServer _server;
	/** A copy of the sample with the story hidden from the TOC and holding a goto://FolioNavigation/lastview link. */
	static File _sample;

	@BeforeClass
	public static void startServer() throws Exception {
		_server = AppHost.startServer(new File("stubs/folios"));
		_sample = new File(AppHost.copyOfSampleFolios(), "sample");
		// String.replace changes nothing when the text is absent, so these edits depend silently
		// on the sample's exact attribute and tag text.
		edit(new File(_sample, "Folio.xml"), "title=\"A Scrolling Story\"", "title=\"A Scrolling Story\" hideFromToc=\"true\"");
		// The overlay covers portrait bounds x 20 to 150 and y 300 to 360, so the tap at (80, 320)
		// in the back test lands inside it.
		edit(new File(_sample, "story/Folio.xml"), "</article>", "<overlay id=\"lastview\" type=\"hyperlink\" "
				+ "uri=\"goto://FolioNavigation/lastview\"><portraitBounds x=\"20\" y=\"300\" width=\"130\" height=\"60\"/></overlay></article>");
	}

	@AfterClass
	public static void stopServer() {
		AppHost.stopServer(_server);
	}

	private static void edit(File file, String from, String to) throws Exception {
		Path path = file.toPath();
		// Reads and writes the whole file as UTF-8; replace swaps every occurrence of from, not
		// only the first.
		Files.write(path, new String(Files.readAllBytes(path), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	/** FolioActivity as FolioOpenController.openFolio(File) starts it from the library. */
	public static ActivityController<FolioActivity> openFromFolder() throws Exception {
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		// openFolio only asks the library activity to start the reader; the intent it queued is
		// taken from the library's shadow and built into a real FolioActivity.
		MainApplication.getApplication().getApplicationGraph().get(FolioOpenController.class).openFolio(_sample);
		ActivityController<FolioActivity> reader = Robolectric.buildActivity(FolioActivity.class, shadowOf(library).getNextStartedActivity()).setup();
		// Lets pending background work run before the tests start touching the reader.
		AppHost.idle(300);
		return reader;
	}

	public static Folio folio() {
		// The reader and the tests share the FolioViewModel from the application graph, so its
		// current folio reflects the open reader's scroll state.
		return MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class).getCurrentFolio();
	}

	/** The window's frames for the given time: it is drawn every 16 ms. */
	public static void frames(Activity activity, int millis) {
		// A 1x1 bitmap is enough, because drawing is needed only to run the animation steps that
		// happen in draw, not to produce pixels.
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		// For example, 1000 ms gives 63 iterations (t = 0, 16, …, 992), about 1008 ms of looper
		// time; 400 ms gives 25 iterations, exactly 400 ms.
		for (int t = 0; t < millis; t += 16) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			activity.getWindow().getDecorView().draw(canvas);
		}
	}

	/** One finger from (x0, y0) to (x1, y1) in 100 ms. */
	static void drag(Activity activity, float x0, float y0, float x1, float y1) {
		// All events share one downTime, and their event times are offsets from it. Ten moves 10
		// ms apart each cover a tenth of the path, so drag(250, 200, 50, 200) moves x by -20 per
		// step.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
		// One second of frames after the release lets any scroll animation it started finish
		// before the caller asserts.
		frames(activity, 1000);
	}

	static void tap(Activity activity, float x, float y) {
		// Down and up are 50 ms apart with no move, followed by 100 ms of looper time and no
		// drawing. Two calls in a row are therefore well inside Android's double-tap timeout.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	/** A single tap, confirmed once the double-tap time is over. */
	public static void singleTap(Activity activity, float x, float y) {
		tap(activity, x, y);
		// tap already idled 100 ms; the 400 ms of frames takes the total past the double-tap
		// timeout, so the tap can no longer pair with a second one.
		frames(activity, 400);
	}

	/** Two fingers around x = cx moving from 2*d0 apart to 2*d1 apart. */
	static void pinch(Activity activity, float cx, float d0, float d1) {
		long t = SystemClock.uptimeMillis();
		// The first finger goes down alone at cx - d0, and the second joins at cx + d0 as pointer
		// index 1, set in the action's index bits. For example, pinch(160, 20, 120) starts the
		// fingers at 140 and 180 and ends them at 40 and 280, over ten moves 20 ms apart.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - d0, 200, 0));
		activity.dispatchTouchEvent(twoFingers(t, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, d0));
		for (int i = 1; i <= 10; i++) {
			activity.dispatchTouchEvent(twoFingers(t, 10 + 20 * i, MotionEvent.ACTION_MOVE, cx, d0 + (d1 - d0) * i / 10));
		}
		// The second pointer lifts first with ACTION_POINTER_UP and the remaining finger then ends
		// the stream with ACTION_UP, the order a valid touch sequence needs.
		activity.dispatchTouchEvent(twoFingers(t, 230, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, d1));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, cx - d1, 200, 0));
		frames(activity, 500);
	}

	private static MotionEvent twoFingers(long down, long after, int action, float cx, float d) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? cx - d : cx + d;
			coords[i].y = 200;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// After the coords come metaState 0, buttonState 0, xPrecision and yPrecision 1, deviceId
		// 0, edgeFlags 0, source 0 and flags 0.
		return MotionEvent.obtain(down, down + after, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Taps a view of the window (an action bar item, home/up): the clickable view holding it. */
	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// Climbs from the found view through its parents to the nearest one with a click listener,
		// because the id may sit on an inner view. If no ancestor has a listener, the cast or a
		// null parent throws and fails the test.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	static boolean shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view != null && view.isShown();
	}

	@Test
	public void downloadedFolioOpensOnItsFirstPageAfterThePlaceholder() throws Exception {
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		AppHost.waitForLibrary();
		TextView action = null;
		// Keeps the last shown cover whose button reads Download; if none does, action stays null
		// and performClick throws.
		for (CoverView cover : AppHost.find(library, CoverView.class)) {
			TextView button = (TextView) cover.findViewById(R.id.cover_action);
			if (cover.isShown() && "Download".contentEquals(button.getText())) {
				action = button;
			}
		}
		action.performClick();
		// Polls up to 100 rounds of AppHost.idle(100) until the button reads Open, which the test
		// takes as the download having finished.
		for (int i = 0; i < 100 && !"Open".contentEquals(action.getText()); i++) {
			AppHost.idle(100);
		}
		action.performClick();
		Intent intent = shadowOf(library).getNextStartedActivity();

		// The parse is held back on the first article (its model lock) so the reader is seen before it ends.
		Folio folio = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class).getFolios().get(intent.getStringExtra("folioId"));
		// _writeLock is private to ContentImpl and is read through reflection, so renaming it
		// breaks this test only at run time.
		Field field = ContentImpl.class.getDeclaredField("_writeLock");
		field.setAccessible(true);
		Lock lock = (Lock) field.get(folio.getArticles().get(0));
		FolioActivity reader;
		lock.lock();
		try {
			reader = Robolectric.buildActivity(FolioActivity.class, intent).setup().get();
			ArticleInfoView info = AppHost.find(reader, ArticleInfoView.class).get(0);
			assertTrue(info.isShown());
			assertEquals("Cover", ((TextView) info.findViewById(R.id.article_info_title)).getText().toString());
		} finally {
			// Unlocking in finally keeps a failed assertion from leaving the first article's parse
			// blocked.
			lock.unlock();
		}
		AppHost.idle(500);

		assertTrue(AppHost.find(reader, ArticleInfoView.class).isEmpty());
		AssetView page = AppHost.find(reader, AssetView.class).get(0);
		// Reads the left edge of the AssetView's fourth ancestor; a change in how deeply pages are
		// nested changes which view this checks.
		assertEquals(0, ((View) page.getParent().getParent().getParent().getParent()).getLeft());
		assertTrue(page.isShown() && page.getLifecycleDelegate().isReadyToDisplay());
	}

	@Test
	public void swipesTurnPagesAndArticlesAndTheVerticalArticleScrolls() throws Exception {
		FolioActivity reader = openFromFolder().get();
		List<ScrollView2D> scrollViews = AppHost.find(reader, ScrollView2D.class);
		// Relies on AppHost.find returning the scrollers in this order: index 0 moves between
		// articles, 1 moves within the cover and 2 within the story.
		ScrollView2D cover = scrollViews.get(1);
		ScrollView2D story = scrollViews.get(2);

		// A 200 px leftward drag turns the cover to its second page (focus 1, scrolled one width)
		// while the folio stays on article 0. The same drag again moves on to article 1.
		drag(reader, 250, 200, 50, 200);
		assertEquals(1, folio().getArticles().get(0).getScrollPosition().getFocusIndex());
		assertEquals(cover.getWidth(), cover.getScrollX());
		assertEquals(0, folio().getScrollPosition().getFocusIndex());

		drag(reader, 250, 200, 50, 200);
		assertEquals(1, folio().getScrollPosition().getFocusIndex());
		assertEquals(scrollViews.get(0).getWidth(), scrollViews.get(0).getScrollX());

		// An upward drag inside the story scrolls it vertically and leaves the folio on the same
		// article.
		drag(reader, 150, 400, 150, 100);
		assertTrue(story.getScrollY() > 0);
		assertEquals(1, folio().getScrollPosition().getFocusIndex());

		// A rightward drag goes back to article 0, with the article scroller back at 0.
		drag(reader, 50, 200, 250, 200);
		assertEquals(0, folio().getScrollPosition().getFocusIndex());
		assertEquals(0, scrollViews.get(0).getScrollX());
	}

	@Test
	public void doubleTapAndPinchZoomThePageAndBack() throws Exception {
		FolioActivity reader = openFromFolder().get();
		AssetView page = AppHost.find(reader, AssetView.class).get(0);
		int width = page.getWidth();

		// Two taps about 100 ms apart count as a double tap and double the page width, within 1
		// px; a second double tap restores the original width.
		tap(reader, 160, 300);
		tap(reader, 160, 300);
		frames(reader, 300);
		assertEquals(2 * width, page.getWidth(), 1);
		tap(reader, 160, 300);
		tap(reader, 160, 300);
		frames(reader, 300);
		assertEquals(width, page.getWidth());

		// Spreading the fingers from 40 to 240 px apart zooms past 1.2 times. Closing them from
		// 300 to 40 px apart returns to exactly the starting width, so zooming out ends at the
		// original scale.
		pinch(reader, 160, 20, 120);
		assertTrue(page.getWidth() > width * 1.2);
		pinch(reader, 160, 150, 20);
		assertEquals(width, page.getWidth());
	}

	@Test
	public void aTapTogglesTheActionBarAndHomeGoesToTheLibrary() throws Exception {
		FolioActivity reader = openFromFolder().get();
		// The reader opens with the action bar hidden, and each confirmed single tap toggles it.
		assertFalse(reader.getActionBar().isShowing());

		singleTap(reader, 160, 300);
		assertTrue(reader.getActionBar().isShowing());
		assertEquals("Sample Magazine", reader.getActionBar().getTitle());
		assertTrue(shown(reader, R.id.toc_button));
		singleTap(reader, 160, 300);
		assertFalse(reader.getActionBar().isShowing());

		// Shows the bar again so that the home/up view is on screen before it is clicked.
		singleTap(reader, 160, 300);
		click(reader, android.R.id.home);
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(LibraryActivity.class.getName(), intent.getComponent().getClassName());
		// Home starts LibraryActivity with FLAG_ACTIVITY_CLEAR_TOP, so the reader is not kept
		// above the library.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void backReturnsToThePreviousArticleAndPageAlsoFromAGotoLastviewLink() throws Exception {
		FolioActivity reader = openFromFolder().get();
		ScrollView2D cover = AppHost.find(reader, ScrollView2D.class).get(1);
		// Two left drags land on article 1, the story, where the added lastview overlay sits.
		drag(reader, 250, 200, 50, 200);
		drag(reader, 250, 200, 50, 200);
		assertEquals(1, folio().getScrollPosition().getFocusIndex());

		tap(reader, 80, 320);
		frames(reader, 500);
		assertEquals(0, folio().getScrollPosition().getFocusIndex());
		assertEquals(cover.getWidth(), cover.getScrollX());

		// The back button also undoes the link jump, bringing the cover back to its first page,
		// and is no longer shown afterwards.
		singleTap(reader, 160, 300);
		assertTrue(shown(reader, R.id.back_button));
		click(reader, R.id.back_button);
		frames(reader, 500);
		assertEquals(0, folio().getScrollPosition().getFocusIndex());
		assertEquals(0, cover.getScrollX());
		assertFalse(shown(reader, R.id.back_button));
	}
}
