/*
 * Drives a cover in LibraryActivity through download, open, update and archive, against a
 * DistributionServer serving a folder that the update test rewrites on disk. Helpers find a cover
 * by its action label, click its buttons and poll its state label with waitUntil until the
 * asynchronous work shows the expected text. folio looks up the model object in the application
 * graph's LibraryModel. Both tests use the same folder, so edits made by one remain for any test
 * that runs after it.
 */
package ch.lorleto.cr7_01.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ch.lorleto.cr7_01.AppHost;
import ch.lorleto.cr7_01.LibraryActivity;
import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.folioview.FolioActivity;
import ch.lorleto.cr7_01.folioview.toc.TocActivity;
import ch.lorleto.cr7_01.folioview.toc.TocListItemView;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.FolioPart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.DistributionServer;

/**
 * A cover's actions from the library screen, against the stand-in server: download a free issue and open it,
 * update it after the server's version goes up, archive it.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverActionsTest {

	/**
	 * The folder the server serves, which the update test edits in place.
	 */
	private static File _folios;
	private static DistributionServer _server;

	@BeforeClass
	public static void startServer() throws Exception {
		_folios = AppHost.copyOfSampleFolios();
		_server = AppHost.startServer(_folios);
	}

	@AfterClass
	public static void stopServer() {
		AppHost.stopServer(_server);
	}

	static String text(View cover, int id) {
		return ((TextView) cover.findViewById(id)).getText().toString();
	}

	/** The visible cover whose action button reads the given text. */
	static CoverView cover(LibraryActivity activity, String action) {
		for (CoverView cover : AppHost.find(activity, CoverView.class)) {
			// Checks getVisibility rather than isShown, so a cover inside a hidden parent still
			// matches; the first match in AppHost.find's order wins.
			if (cover.getVisibility() == View.VISIBLE && action.equals(text(cover, R.id.cover_action))) {
				return cover;
			}
		}
		throw new AssertionError("no cover offers " + action);
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Up to 600 rounds of AppHost.idle(20), then one more check, so a condition that becomes
		// true on the last round still passes.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			AppHost.idle(20);
		}
		if (!condition.getAsBoolean()) {
			fail("timed out");
		}
	}

	static void click(View cover, int button, String state) throws InterruptedException {
		cover.findViewById(button).performClick();
		// Waits for the cover's state label to equal state; passing an empty string, as for
		// archive, waits until the label is cleared.
		waitUntil(() -> state.equals(text(cover, R.id.cover_state)));
	}

	static Folio folio(String id) {
		return MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class).getFolios().get(id);
	}

	@Test
	public void aFreeIssueDownloadsFromItsCoverWithProgressThenOpens() throws Exception {
		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		AppHost.waitForLibrary();
		CoverView cover = cover(activity, "Download");

		cover.findViewById(R.id.cover_action).performClick();
		// A one-element array lets the lambda set a flag the test reads afterwards, and |= keeps
		// it true once progress was seen at any poll.
		boolean[] progressShown = { false };
		waitUntil(() -> {
			progressShown[0] |= "Downloading".equals(text(cover, R.id.cover_state))
					&& cover.findViewById(R.id.cover_progress).getVisibility() == View.VISIBLE;
			return "Downloaded".equals(text(cover, R.id.cover_state));
		});
		assertTrue(progressShown[0]);
		// Every part of the folio must be installed and have its own Folio.xml under its root.
		for (FolioPart<?> part : folio("sample").getPartsMap().values()) {
			assertTrue(part.isInstalled() && new File(part.getRoot(), "Folio.xml").isFile());
		}

		cover.findViewById(R.id.cover_action).performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(FolioActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("sample", opened.getStringExtra("folioId"));
	}

	@Test
	public void aDownloadedIssueUpdatesToTheServersNewVersionAndArchives() throws Exception {
		ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
		AppHost.waitForLibrary();
		CoverView cover = cover(controller.get(), "Download");
		click(cover, R.id.cover_action, "Downloaded");

		Path folioXml = new File(_folios, "sample/Folio.xml").toPath();
		// The first replacement sets the first serverVersion to 7. In the second, the greedy group
		// reaches the last serverVersion="1" on the same line after id="cover" and raises it to 2,
		// so the cover counts as changed.
		Files.write(folioXml, new String(Files.readAllBytes(folioXml), StandardCharsets.UTF_8)
				.replaceFirst("serverVersion=\"\\d+\"", "serverVersion=\"7\"")
				.replaceFirst("(id=\"cover\".*)serverVersion=\"1\"", "$1serverVersion=\"2\"").getBytes(StandardCharsets.UTF_8));
		// a list newer than the one already read, whatever second this is
		Files.setLastModifiedTime(folioXml, FileTime.fromMillis(System.currentTimeMillis() + 2000));
		// Cycling the activity through pause, stop, restart and resume makes the library refresh
		// and read the newer list.
		controller.pause().stop().restart().resume();
		AppHost.waitForLibrary();
		assertEquals("Update available", text(cover, R.id.cover_state));

		click(cover, R.id.cover_action, "Downloaded");
		assertEquals(7, folio("sample").getInstalledVersion());
		// the replaced article keeps its title and kicker in the contents list
		cover.findViewById(R.id.cover_action).performClick();
		// The library is paused before the reader is built from the intent that the Open click
		// queued.
		controller.pause();
		ActivityController<FolioActivity> reader = Robolectric.buildActivity(FolioActivity.class,
				shadowOf(controller.get()).getNextStartedActivity()).setup();
		AppHost.idle(500);
		// clickMenuItem opens the TOC without showing the action bar first, unlike
		// ReaderTest.click.
		shadowOf(reader.get()).clickMenuItem(R.id.toc_button);
		reader.pause();
		ActivityController<TocActivity> toc = Robolectric.buildActivity(TocActivity.class,
				shadowOf(reader.get()).getNextStartedActivity()).setup();
		TocListItemView row = AppHost.find(toc.get(), TocListItemView.class).get(0);
		assertEquals("Cover", text(row, R.id.toc_article_title_text));
		assertEquals("Welcome", text(row, R.id.toc_article_kicker_text));
		// The TOC and reader are torn down before the library resumes, so the archive step runs
		// with the library in front.
		toc.pause().stop().destroy();
		reader.stop().destroy();
		controller.resume();

		File root = folio("sample").getRoot();
		assertTrue(new File(root, "Folio.xml").isFile());
		// The state label clears before the files are gone, so the folio's folder is polled
		// separately.
		click(cover, R.id.cover_archive, "");
		waitUntil(() -> !new File(root, "Folio.xml").exists());
		assertEquals("Download", text(cover, R.id.cover_action));
		assertFalse(folio("sample").isInstalled());
		AppHost.waitForLibrary(); // the library update that follows an archive
	}
}
