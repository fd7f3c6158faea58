/*
 * Checks that FolioActivity finishes when the folio folder it is given cannot be shown, and that
 * it shows the invalid-articles toast where the code shows one. Each test copies the sample folios
 * and overwrites chosen manifests through sampleWith. It then launches the reader through open,
 * which follows the launch path and waits for the activity to finish. One DistributionServer on
 * stubs/folios runs for the whole class.
 */
package ch.lorleto.cr7_01.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import ch.lorleto.cr7_01.AppHost;
import ch.lorleto.cr7_01.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.DistributionServer;

/** A folio folder the reader can't show: it says so and closes, as FolioActivity does. */
@RunWith(RobolectricTestRunner.class)
public class BrokenFolioTest {

	/**
	 * Started once in startServer and stopped in stopServer; the tests use it only by having it
	 * running.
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

	/** A copy of the sample folio with the given manifests replaced. */
	private static File sampleWith(String... pathAndXml) throws Exception {
		File folio = new File(AppHost.copyOfSampleFolios(), "sample");
		// pathAndXml alternates a relative path and its new content, so the loop steps by two. An
		// odd count reads past the end and throws ArrayIndexOutOfBoundsException. For example,
		// ("cover/Folio.xml", "<article") writes that cut-off text over sample/cover/Folio.xml.
		for (int i = 0; i < pathAndXml.length; i += 2) {
			Files.writeString(new File(folio, pathAndXml[i]).toPath(), pathAndXml[i + 1]);
		}
		return folio;
	}

	/** Opens the folder as FolioOpenController.openFolio(File) does; the framework goes on past onCreate only if not finishing. */
	private static FolioActivity open(File folio) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class)
				.putExtra("folio_dir", Uri.fromFile(folio));
		ActivityController<FolioActivity> controller = Robolectric.buildActivity(FolioActivity.class, intent).create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
			// Polls up to 300 rounds of AppHost.idle(10) for the asynchronous load to fail and
			// finish the activity. A folio that loads returns here unfinished once the rounds run
			// out.
			for (int i = 0; i < 300 && !controller.get().isFinishing(); i++) {
				AppHost.idle(10);
			}
		}
		return controller.get();
	}

	private static String invalidArticles() {
		return RuntimeEnvironment.getApplication().getString(R.string.toast_invalid_articles_error);
	}

	@Test
	public void folioWithoutArticlesSaysSoAndCloses() throws Exception {
		String manifest = Files.readString(new File("stubs/folios/sample/Folio.xml").toPath());
		// The regex removes each self-closing article element from the root manifest, so the folio
		// keeps its header but lists no articles.
		FolioActivity reader = open(sampleWith("Folio.xml", manifest.replaceAll("<article [^>]*/>", "")));

		assertTrue(reader.isFinishing());
		assertEquals(invalidArticles(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void brokenArticleManifestsSayInvalidArticlesAndClose() throws Exception {
		// All three article manifests are cut to an unclosed tag, so none of them parses.
		FolioActivity reader = open(sampleWith("cover/Folio.xml", "<article", "story/Folio.xml", "<article",
				"pdfpage/Folio.xml", "<article"));

		assertTrue(reader.isFinishing());
		assertEquals(invalidArticles(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void brokenFolioManifestCloses() throws Exception {
		FolioActivity reader = open(sampleWith("Folio.xml", "<folio id="));

		assertTrue(reader.isFinishing()); // without a toast: the code only logs an unreadable folio manifest
	}
}
