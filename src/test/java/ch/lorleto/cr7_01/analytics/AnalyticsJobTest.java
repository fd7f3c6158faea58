package ch.lorleto.cr7_01.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import ch.lorleto.cr7_01.AppHost;
import ch.lorleto.cr7_01.LibraryActivity;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.content.overlays.VideoOverlayView;
import ch.lorleto.cr7_01.foliomodel.VideoOverlay;
import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.folioview.FolioActivity;
import ch.lorleto.cr7_01.folioview.controller.NavigationController;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.DistributionServer;

/** What a user's run of the sample records through the measurement SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobTest {

	/**
	 * Shared by both tests; the class hooks below start it before the first test and stop it after
	 * the last.
	 */
	private static DistributionServer _server;

	@BeforeClass
	public static void startServer() throws Exception {
		_server = AppHost.startServer(new File("stubs/folios"));
	}

	@AfterClass
	public static void stopServer() {
		AppHost.stopServer(_server);
	}

	/** The hits so far, each as "events folio|article|overlay|engagement" or "media event name/segment". */
	private static String hits() throws InterruptedException {
		AppHost.idle(300); // the tracker's own thread sends them
		List<String> result = new ArrayList<String>();
		// A hit that carries contextData is a media hit and prints as its media event plus
		// eVar26/eVar28; any other hit prints as its events plus eVar4, eVar7, eVar8 and eVar60. A
		// key that is absent would print as "null".
		for (Map<String, Object> hit : ADMS_Measurement.HITS) {
			Map<?, ?> media = (Map<?, ?>) hit.get("contextData");
			result.add(media != null ? "media " + media.get("a.media.event") + " " + hit.get("eVar26") + "/" + hit.get("eVar28")
					: hit.get("events") + " " + hit.get("eVar4") + "|" + hit.get("eVar7") + "|" + hit.get("eVar8") + "|" + hit.get("eVar60"));
		}
		// Clearing after each read makes every call return only the hits since the previous call,
		// which is what lets each assertion check a single step.
		ADMS_Measurement.HITS.clear();
		return result.toString();
	}

	/**
	 * Sends one touch at (160, 215) with the given action, then advances the main looper's clock
	 * by thenMillis so that timed handlers run; down is the gesture's start time, shared by its
	 * DOWN and its UP.
	 */
	private static void touch(Activity activity, int action, long down, long thenMillis) {
		// The event time is now while the down time is passed in, so an UP sent 100 ms after its
		// DOWN forms a gesture 100 ms long.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 160, 215, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
		shadowMainLooper().idleFor(Duration.ofMillis(thenMillis));
	}

	@Test
	public void recordsAppStartFolioArticlesOverlaysAndVideo() throws Exception {
		Activity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		assertEquals("[event1 |||, event3 |||]", hits()); // start, first start after install

		// Opening the folio records one content view of the cover, with "sample" as eVar4 and
		// "Cover" as eVar7.
		FolioActivity folio = AppHost.openFolio(library, new File("stubs/folios/sample")).get();
		assertEquals("[event2,event35 sample|Cover||]", hits());

		AppHost.openFromToc(folio, 1);
		long down = SystemClock.uptimeMillis();
		touch(folio, MotionEvent.ACTION_DOWN, down, 100); // the story's button, which moves the slideshow on
		touch(folio, MotionEvent.ACTION_UP, down, 500);
		// The story's content view comes first. The button press then gives an overlay start
		// (event15) and an overlay stop (event16) for the button "next", followed by a start for
		// the slideshow it moved.
		assertEquals("[event2,event35 sample|A Scrolling Story||, event15 sample|A Scrolling Story|next|UserInitiated, "
				+ "event16 sample|A Scrolling Story|next|UserInitiated, event15 sample|A Scrolling Story|slideshow|UserInitiated]",
				hits());

		AppHost.openFromToc(folio, 2);
		VideoOverlayView video = AppHost.find(folio, VideoOverlayView.class).get(0);
		// ShadowMediaPlayer plays only data sources that have registered info: here a 1000 ms clip
		// with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(folio, ((VideoOverlay) video.getData()).uri),
				new ShadowMediaPlayer.MediaInfo(1000, 0)); // the clip's length (Robolectric decodes no media)
		video.findViewById(R.id.buttonTogglePlay).performClick();
		// 1500 ms of looper time covers the whole 1000 ms clip.
		shadowMainLooper().idleFor(Duration.ofMillis(1500));
		// Leaving the story stops its slideshow (event16) after the PDF page's content view is
		// recorded. The video then gives OPEN, milestones at 25, 50 and 75, CLOSE at 75, and
		// finally the video overlay's stop.
		assertEquals("[event2,event35 sample|A PDF Page||, event16 sample|A Scrolling Story|slideshow|UserInitiated, "
				+ "event15 sample|A PDF Page|video|UserInitiated, media OPEN video/, media MILESTONE video/25, "
				+ "media MILESTONE video/50, media MILESTONE video/75, media CLOSE video/75, "
				+ "event16 sample|A PDF Page|video|UserInitiated]", hits());
	}

	/**
	 * Rewrites the file in place, applying each from/to pair in order with String.replace, which
	 * is literal (not a regex) and replaces every occurrence. fromTo needs an even length; with an
	 * odd length the last lookup throws ArrayIndexOutOfBoundsException.
	 */
	private static void replace(File file, String... fromTo) throws Exception {
		Path path = file.toPath();
		String text = Files.readString(path);
		for (int i = 0; i < fromTo.length; i += 2) {
			text = text.replace(fromTo[i], fromTo[i + 1]);
		}
		Files.writeString(path, text);
	}

	@Test
	public void contentViewRoundsAVerticalOffsetToTheNearestScreenAndCutsNamesByUtf8Bytes() throws Exception {
		// The story snaps page by page and its first page is one and a half screens high.
		File sample = new File(AppHost.copyOfSampleFolios(), "sample");
		// ü takes two UTF-8 bytes and each 🌊 four, so a cut by bytes falls somewhere other than a
		// cut by characters. The expected eVar12 keeps the first 26 characters of the folio number
		// and only the six waves of the title.
		replace(new File(sample, "Folio.xml"), "folioNumber=\"Issue 1\"", "folioNumber=\"Zürich Ausgabe Nr. 12 Sonderheft\"",
				"title=\"A Scrolling Story\"", "title=\"🌊🌊🌊🌊🌊🌊 Wellen am See\"");
		// With smoothScrolling false the story snaps page by page. The tile and its content grow
		// from 480 to 720 high: 1.5 screens of 480.
		replace(new File(sample, "story/Folio.xml"), "smoothScrolling=\"true\"", "smoothScrolling=\"false\"",
				"<tile width=\"320\" height=\"480\"><content href=\"StackResources/s1.png\" width=\"320\" height=\"480\"",
				"<tile width=\"320\" height=\"720\"><content href=\"StackResources/s1.png\" width=\"320\" height=\"720\"");
		Activity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		FolioActivity folio = AppHost.openFolio(library, sample).get();
		AppHost.openFromToc(folio, 1);
		// Drops the hits from startup and from opening, so that HITS.get(0) below is the view
		// caused by the move.
		hits();

		// At its last position the 720-high page is scrolled by 240, half a screen, and the
		// expected eVar6 of "2" is that half rounded up to the next screen.
		MainApplication.getApplication().getApplicationGraph().get(NavigationController.class)
				.setArticlePosition("story", NavigationController.ArticleBoundary.LAST);
		AppHost.idle(300);
		Map<String, Object> view = ADMS_Measurement.HITS.get(0);
		assertEquals("2", view.get("eVar6"));
		assertEquals("ContView   | Zürich Ausgabe Nr. 12 Sond | 🌊🌊🌊🌊🌊🌊  | 2", view.get("eVar12"));
	}
}
