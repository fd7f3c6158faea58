/*
 * Each test opens a folio the way the app does, walks to an article by swiping, and checks overlay
 * state and screen pixels. Tests that change the sample edit story/Folio.xml in a fresh copy
 * through sampleWith(), so the stubs stay unchanged. Every helper that waits goes through run(),
 * which sleeps in real 16 ms steps as well as advancing the main looper, because slideshows and
 * image sequences run on timers and threads of their own. The screen bitmap is created on the
 * first run() and redrawn at every step, and pixel() redraws once more before it reads.
 */
package ch.lorleto.cr7_01.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import ch.lorleto.cr7_01.AppHost;
import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.content.overlays.web.WebOverlayJavascriptInterface;
import ch.lorleto.cr7_01.content.overlays.web.WebOverlayView;
import ch.lorleto.cr7_01.folioview.FolioActivity;
import ch.lorleto.cr7_01.library.FolioOpenController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The overlays of the sample folio as a user runs them: FolioActivity opened on the sample's folder (the intent
 * FolioOpenController.openFolio(File) sends), the user's way to the article, touches sent to the
 * window, and what the screen shows read from its pixels (the page is 320x480 shown at 313x470 from x=3; the sample's
 * images are solid colours). Robolectric draws no frames, so {@link #run} draws the window the way a display would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlaysTest {

	/**
	 * The unmodified sample; tests that edit the folio work on a copy.
	 */
	private static final File SAMPLE = new File("stubs/folios/sample");
	/**
	 * Opaque ARGB colours the screen shows for the named pages and button states.
	 */
	private static final int COVER = 0xFFD32F2F, COVER_PAGE_2 = 0xFFF57C00, STORY = 0xFF388E3C, STORY_PAGE_2 = 0xFF00897B;
	private static final int BUTTON_UP = 0xFF1E88E5, BUTTON_DOWN = 0xFF0D47A1;

	/**
	 * _screen is created once, at the window's size, and redrawn by run().
	 */
	private FolioActivity _activity;
	private Bitmap _screen;

	@Before
	public void primeNativeGraphics() {
		AppHost.primeNativeGraphics();
	}

	@Test
	public void imageOverlayShowsItsImageAtItsPortraitBounds() throws Exception {
		// The sample is PORTRAIT_ONLY and its image has portrait bounds only.
		open(SAMPLE);
		// At x=160: the image's colour inside its portrait bounds, and the cover's colour above
		// and below it.
		assertEquals(0xFFFBC02D, pixel(160, 108));
		assertEquals(COVER, pixel(160, 40));
		assertEquals(COVER, pixel(160, 170));
	}

	@Test
	public void buttonRunsItsActionsOnTheSlideshowAndIsSelectedInItsState() throws Exception {
		// Each string is spliced into an action's type attribute, so its embedded quotes close
		// type and open further attributes. The second one becomes type playSlideshow with
		// delayInMs 100 and loopCount -1.
		String[] actions = { "changeState\" state=\"s2", "playSlideshow\" delayInMs=\"100\" loopCount=\"-1", "stop", "reset" };
		StringBuilder buttons = new StringBuilder();
		for (int i = 0; i < actions.length; i++) {
			// Four buttons in a row at y=260, each 65 wide and placed 75 apart from x=10 (b0 at
			// 10, b1 at 85, b2 at 160, b3 at 235), all acting on the slideshow.
			buttons.append("<overlay id=\"b" + i + "\" type=\"button\"><portraitBounds x=\"" + (10 + 75 * i)
					+ "\" y=\"260\" width=\"65\" height=\"40\"/><bindings><onEvent type=\"CLICK\"><action type=\"" + actions[i]
					+ "\" targetId=\"slideshow\"/></onEvent></bindings></overlay>");
		}
		// The buttons are inserted before each </article> of the story manifest.
		open(sampleWith("</article>", buttons + "</article>"));
		toArticle(1);
		MultiStateOverlayView slideshow = AppHost.find(_activity, MultiStateOverlayView.class).get(0);
		assertEquals(BUTTON_UP, pixel(160, 215));

		// Holding the touch for 50 ms shows the pressed colour; after the release the slideshow
		// moves from s1 to s2 and the button is drawn up again.
		long down = touch(MotionEvent.ACTION_DOWN, 160, 215, 0);
		run(50);
		assertEquals(BUTTON_DOWN, pixel(160, 215));
		touch(MotionEvent.ACTION_UP, 160, 215, down);
		run(600);
		assertEquals("s2", slideshow.getCurrentState().id);
		assertEquals(BUTTON_UP, pixel(160, 215));

		tap(160, 215);
		assertEquals("s3", slideshow.getCurrentState().id);
		assertEquals(BUTTON_DOWN, pixel(160, 215)); // selected while the slideshow shows s3
		// button(0) changes the state straight to s2.
		tap(button(0), 280);
		assertEquals("s2", slideshow.getCurrentState().id);
		assertEquals(BUTTON_UP, pixel(160, 215));

		// Starts the looping slideshow; at 100 ms per state, 700 ms must move it on.
		tap(button(1), 280);
		String playing = slideshow.getCurrentState().id;
		run(700);
		assertNotEquals(playing, slideshow.getCurrentState().id);
		// After stop, 1000 ms pass without a change of state.
		tap(button(2), 280);
		String stopped = slideshow.getCurrentState().id;
		run(1000);
		assertEquals(stopped, slideshow.getCurrentState().id);
		// Moving to s2 first means the slideshow is away from s1 when reset is checked.
		tap(button(0), 280);
		tap(button(3), 280);
		assertEquals("s1", slideshow.getCurrentState().id);
	}

	@Test
	public void hyperlinksGoToTheirArticleOrOpenTheBrowser() throws Exception {
		open(SAMPLE);
		// Tapping the cover's link at (80, 400) opens the story, whose colour then shows at (30,
		// 300).
		tap(80, 400);
		assertEquals(STORY, pixel(30, 300));

		Uri website = Uri.parse("http://example.com/");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		// Registers a browser activity for the website's VIEW intent, so the intent can be
		// resolved.
		shadowOf(_activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, website), browser);
		// Swiping back from the story lands on the cover's second page.
		swipe(20, 300, 300, 300);
		assertEquals(COVER_PAGE_2, pixel(30, 300));
		tap(230, 400);
		// The external link asks first; confirming it starts the VIEW intent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(100);
		Intent started = shadowOf(_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(website, started.getData());
	}

	@Test
	public void slideshowChangesStateBySwipeTapAndAutoPlay() throws Exception {
		// Adds an ENTERVIEW binding before the CLICK one: when the story comes into view, the
		// slideshow plays once at 200 ms per state and stops at its end.
		open(sampleWith("<onEvent type=\"CLICK\">", "<onEvent type=\"ENTERVIEW\"><action type=\"playSlideshow\" delayInMs=\"200\""
				+ " loopCount=\"1\" stopAtEnd=\"true\"/></onEvent><onEvent type=\"CLICK\">"));
		toArticle(1);
		MultiStateOverlayView slideshow = AppHost.find(_activity, MultiStateOverlayView.class).get(0);
		// After 2000 ms it rests on s3 and is still there 1000 ms later.
		run(2000);
		assertEquals("s3", slideshow.getCurrentState().id);
		run(1000);
		assertEquals("s3", slideshow.getCurrentState().id);
		assertEquals(0xFFCDDC39, pixel(160, 100));

		// A leftward swipe on the last state wraps to s1, and a rightward swipe on s1 wraps back
		// to s3.
		swipe(250, 100, 100, 100);
		assertEquals("s1", slideshow.getCurrentState().id);
		assertEquals(0xFFE91E63, pixel(160, 100));
		swipe(100, 100, 250, 100);
		assertEquals("s3", slideshow.getCurrentState().id);
		// A tap moves the slideshow from s3 to s1 and leaves the story page in place.
		tap(160, 100);
		assertEquals("s1", slideshow.getCurrentState().id);
		assertEquals(STORY, pixel(30, 300));
	}

	@Test
	public void slideshowWhoseDefaultStateIsOnlyInLandscapeStartsAtAPortraitState() throws Exception {
		// Makes s3 the default, and the regex moves the children of s2 and s3 from portrait to
		// landscape; s1 is then the only state with portrait children. The regex's .* matches
		// within a line only, so it changes a state only if that state sits on a single line.
		File sample = sampleWith("defaultState=\"s1\"", "defaultState=\"s3\"");
		Path story = new File(sample, "story/Folio.xml").toPath();
		Files.writeString(story, Files.readString(story).replaceAll(
				"(<state id=\"s[23]\">)<portraitChildren>(.*)</portraitChildren>", "$1<landscapeChildren>$2</landscapeChildren>"));
		open(sample);
		toArticle(1);
		// With the default state s3 now landscape-only, the slideshow starts at s1.
		assertEquals("s1", AppHost.find(_activity, MultiStateOverlayView.class).get(0).getCurrentState().id);
	}

	@Test
	public void imageSequencePlaysStopsAndResetsOnTaps() throws Exception {
		open(SAMPLE);
		toArticle(1);
		// Swiping up reaches the story's second page, where the image sequence sits.
		swipe(30, 420, 30, 70);
		ImageSequenceOverlayView sequence = AppHost.find(_activity, ImageSequenceOverlayView.class).get(0);
		run(1500);
		// A tap stops the sequence, and its frame then stays the same for 1200 ms.
		tap(160, 215);
		int stopped = sequence.getCurrentDrawnFrame();
		run(1200);
		assertEquals(stopped, sequence.getCurrentDrawnFrame());
		tap(160, 215);
		// 3 frames at 2 fps on a real-time thread: one look after a fixed wait can fall on the stopped frame again.
		boolean moved = false;
		// Up to 75 steps of at least 16 ms each, about 1.2 s.
		for (int i = 0; i < 75 && !moved; i++) {
			run(16);
			moved = sequence.getCurrentDrawnFrame() != stopped;
		}
		assertTrue(moved);

		// A double tap resets the sequence: no frame is drawn (-1) and the page's colour shows
		// through.
		doubleTap(160, 215);
		run(1200);
		assertEquals(-1, sequence.getCurrentDrawnFrame());
		assertEquals(STORY_PAGE_2, pixel(160, 215));
	}

	@Test
	public void imageSequenceOfOneImageShowsIt() throws Exception {
		// Removes frame2 and frame3 from the sequence, leaving one image.
		open(sampleWith("\n      <asset href=\"OverlayResources/frame2.png\" width=\"80\" height=\"80\"/>"
				+ "\n      <asset href=\"OverlayResources/frame3.png\" width=\"80\" height=\"80\"/>", ""));
		toArticle(1);
		swipe(30, 420, 30, 70);
		run(1500);
		// With a single frame, frame 0 is drawn and covers the page.
		assertEquals(0, AppHost.find(_activity, ImageSequenceOverlayView.class).get(0).getCurrentDrawnFrame());
		assertNotEquals(STORY_PAGE_2, pixel(160, 215));
	}

	@Test
	public void scrollableFrameScrollsToItsNestedImage() throws Exception {
		open(SAMPLE);
		toArticle(1);
		swipe(30, 420, 30, 70);
		// The frame's spot shows the page until a leftward swipe inside the frame scrolls its
		// nested image into view.
		assertEquals(STORY_PAGE_2, pixel(180, 385));
		swipe(280, 385, 60, 385);
		assertEquals(0xFF795548, pixel(180, 385));
	}

	@Test
	public void webOverlayLoadsItsPageFollowsItsLinksAndLetsPagesTurn() throws Exception {
		open(SAMPLE);
		toArticle(2);
		WebOverlayView web = AppHost.find(_activity, WebOverlayView.class).get(0);
		// Robolectric's WebView shadow records the URL the overlay loaded.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/pdfpage/OverlayResources/web.html"));

		// A rightward swipe that starts on the web overlay still turns back to the story.
		swipe(60, 120, 300, 120);
		assertEquals(STORY, pixel(30, 300));
		swipe(300, 300, 20, 300);
		// What the page's script sends for a navto link (Robolectric runs no JavaScript).
		((WebOverlayJavascriptInterface) shadowOf(web).getJavascriptInterface("_adobedps_native")).openInNewWindow("navto://cover#1");
		// The navto link goes to the cover's second page.
		run(1000);
		assertEquals(COVER_PAGE_2, pixel(30, 300));
	}

	/**
	 * Copies the sample folios, replaces every occurrence of from with to in the copy's story
	 * manifest, and returns the copy's sample folder.
	 */
	private static File sampleWith(String from, String to) throws Exception {
		File sample = new File(AppHost.copyOfSampleFolios(), "sample");
		Path story = new File(sample, "story/Folio.xml").toPath();
		Files.writeString(story, Files.readString(story).replace(from, to));
		return sample;
	}

	private static int button(int i) {
		// Screen x of button i's centre. Its centre on the 320-wide page (10 + 75i + 32) is scaled
		// to the 313-wide view and shifted by the 3 px margin: button(0) = round(42 × 313 / 320) +
		// 3 = 41 + 3 = 44, and button(1) = round(114.4) + 3 = 117.
		return Math.round((42 + 75 * i) * 313 / 320f) + 3;
	}

	private void open(File folio) throws InterruptedException {
		// A blank host activity receives the intent that openFolio starts, and the reader activity
		// is built from that intent.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		MainApplication.getApplication().getApplicationGraph().get(FolioOpenController.class).openFolio(folio);
		_activity = Robolectric.buildActivity(FolioActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		// 1500 ms for the folio to load and its first page to draw.
		run(1500);
	}

	/** Swipes from the cover's first page to the article of that index. */
	private void toArticle(int index) throws InterruptedException {
		// index + 1 leftward swipes: the first goes from the cover's first page to its second, and
		// each further swipe moves on one article, so index 1 reaches the story and index 2 the
		// PDF page.
		for (int i = 0; i <= index; i++) {
			swipe(300, 300, 20, 300);
		}
	}

	/** Lets background work and the main looper run for a while, drawing the window every 16 ms. */
	private void run(long millis) throws InterruptedException {
		// Works in 16 ms steps, so a call lasts at least millis rounded up to a multiple of 16:
		// run(50) makes four steps, 64 ms.
		for (long t = 0; t < millis; t += 16) {
			// The real sleep lets background threads make progress, since idling the looper
			// advances only the looper's clock.
			Thread.sleep(16);
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			View window = _activity.getWindow().getDecorView();
			if (_screen == null) {
				_screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			}
			// Each frame is drawn with the current uptime as its drawing time.
			ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
			window.draw(new Canvas(_screen));
		}
	}

	private int pixel(int x, int y) throws InterruptedException {
		run(16);
		return _screen.getPixel(x, y);
	}

	private long touch(int action, float x, float y, long down) {
		long now = SystemClock.uptimeMillis();
		// A DOWN starts a gesture at now; any other action keeps the down time passed in, which
		// the caller got back from its DOWN.
		MotionEvent event = MotionEvent.obtain(action == MotionEvent.ACTION_DOWN ? now : down, now, action, x, y, 0);
		_activity.dispatchTouchEvent(event);
		event.recycle();
		// Returns the event time, which a DOWN's caller uses as the down time for the rest of the
		// gesture.
		return now;
	}

	private void tap(float x, float y) throws InterruptedException {
		long down = touch(MotionEvent.ACTION_DOWN, x, y, 0);
		run(50);
		touch(MotionEvent.ACTION_UP, x, y, down);
		// The 800 ms after the release lets the tap's effects settle before the next step.
		run(800);
	}

	/**
	 * Both taps are instant and 100 ms apart; the caller does any waiting afterwards.
	 */
	private void doubleTap(float x, float y) throws InterruptedException {
		long down = touch(MotionEvent.ACTION_DOWN, x, y, 0);
		touch(MotionEvent.ACTION_UP, x, y, down);
		run(100);
		down = touch(MotionEvent.ACTION_DOWN, x, y, 0);
		touch(MotionEvent.ACTION_UP, x, y, down);
	}

	/** A drag that comes to rest before the finger lifts (no fling). */
	private void swipe(float x0, float y0, float x1, float y1) throws InterruptedException {
		long down = touch(MotionEvent.ACTION_DOWN, x0, y0, 0);
		// Ten moves 20 ms apart, each a further tenth of the way.
		for (int i = 1; i <= 10; i++) {
			run(20);
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, down);
		}
		// A 150 ms rest and a repeated move at the end point bring the finger's speed to zero
		// before the UP.
		run(150);
		touch(MotionEvent.ACTION_MOVE, x1, y1, down);
		touch(MotionEvent.ACTION_UP, x1, y1, down);
		run(1000);
	}
}
