/*
 * Plays the sample folio's video overlay through its controls under Robolectric and checks that
 * playback state and position carry across the switch to fullscreen and back. One distribution
 * server serves the stub folios to every test in the class. Time moves only when the main looper
 * is idled, so each expected progress value equals the milliseconds the test has let pass while
 * the player was playing.
 */
package ch.lorleto.cr7_01.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;

import ch.lorleto.cr7_01.AppHost;
import ch.lorleto.cr7_01.LibraryActivity;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.foliomodel.VideoOverlay;
import ch.lorleto.cr7_01.folioview.FolioActivity;

import java.io.File;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.DistributionServer;

/** The sample's video (article "pdfpage") played by a user, inline and fullscreen. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobTest {

	/**
	 * Shared by the whole class: started once before the first test and stopped after the last.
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

	/**
	 * Clicks the view, then advances the main looper clock by thenMillis, which runs posted work
	 * and moves a playing player's progress forward by that many milliseconds.
	 */
	private static void click(Activity activity, int id, long thenMillis) {
		activity.findViewById(id).performClick();
		shadowMainLooper().idleFor(Duration.ofMillis(thenMillis));
	}

	@Test
	public void playsPausesAndGoesFullscreenAtItsPosition() throws Exception {
		Activity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		ActivityController<FolioActivity> folio = AppHost.openFolio(library, new File("stubs/folios/sample"));
		// The third table-of-contents entry (index 2) is the "pdfpage" article that holds the
		// video.
		AppHost.openFromToc(folio.get(), 2);
		VideoOverlayView video = AppHost.find(folio.get(), VideoOverlayView.class).get(0);
		// Robolectric decodes no media: its player gets a length, longer than the clip's 1 s as its clock jumps a
		// frame on each layout pass
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(folio.get(), ((VideoOverlay) video.getData()).uri),
				new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The overlay's first child is the player whose state and progress are asserted.
		CustomVideoView player = (CustomVideoView) video.getChildAt(0);

		// 300 ms of playing gives a progress of exactly 300.
		click(folio.get(), R.id.buttonTogglePlay, 300);
		assertTrue(player.isPlaying());
		assertEquals(300, player.getProgress());
		// Pausing, then letting another 300 ms pass, leaves progress at 300 because a paused
		// player's clock does not advance.
		click(folio.get(), R.id.buttonTogglePlay, 300);
		assertFalse(player.isPlaying());
		assertEquals(300, player.getProgress());

		// Resumes for 200 ms, so the saved position is 300 + 200 = 500 if the clock advanced as
		// above.
		click(folio.get(), R.id.buttonTogglePlay, 200);
		int position = player.getProgress();
		// Zero idle time so the position does not move before the fullscreen activity is built.
		click(folio.get(), R.id.buttonFullscreen, 0);
		// Mirrors the real lifecycle order: the folio pauses, the fullscreen activity is built
		// from the intent the folio started, and only then does the folio stop.
		folio.pause();
		ActivityController<FullscreenVideoActivity> fullscreen = Robolectric.buildActivity(FullscreenVideoActivity.class,
				shadowOf(folio.get()).getNextStartedActivity()).setup();
		folio.stop();
		// Lets the fullscreen activity's posted start-up work run before its player is checked.
		shadowMainLooper().idle();
		CustomVideoView fullscreenPlayer = fullscreen.get().findViewById(R.id.videoView);
		assertTrue(fullscreenPlayer.isPlaying());
		// Fullscreen resumes playback at the inline player's position.
		assertEquals(position, fullscreenPlayer.getProgress());

		shadowMainLooper().idleFor(Duration.ofMillis(200));
		position = fullscreenPlayer.getProgress();
		// Leaving fullscreen restarts the folio before the fullscreen activity is stopped and
		// destroyed, again in real lifecycle order.
		click(fullscreen.get(), R.id.buttonFullscreen, 0);
		fullscreen.pause();
		folio.restart().start().resume();
		fullscreen.stop().destroy();
		// The inline player is back at the fullscreen position before any looper work runs.
		assertEquals(position, player.getProgress());
		shadowMainLooper().idle();
		// Playback restarts only after the posted work runs.
		assertTrue(player.isPlaying());
	}
}
