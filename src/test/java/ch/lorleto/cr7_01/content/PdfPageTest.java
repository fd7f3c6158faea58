/*
 * Checks how the sample folio's PDF page is shown: first its thumbnail, then the engine's
 * rendering, a sharper rendering when zoomed, and a rendering written to the external cache and
 * read back from it. Native graphics mode gives bitmaps real pixels and sizes, and each test
 * primes it first. openAtPdfPage() opens FolioActivity on a folio folder and jumps straight to the
 * PDF article. view() and shownBitmap() poll in 10 ms steps, because rendering happens on other
 * threads.
 */
package ch.lorleto.cr7_01.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import ch.lorleto.cr7_01.AppHost;
import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.folioview.FolioActivity;
import ch.lorleto.cr7_01.folioview.controller.NavigationController;
import ch.lorleto.cr7_01.image.PdfBitmap;
import ch.lorleto.cr7_01.image.RefCountedBitmap;
import ch.lorleto.cr7_01.pdf.PdfManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import server.DistributionServer;

/** The sample's PDF page: rendered by the engine over its thumbnail, sharper when zoomed, kept in the persistent cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfPageTest {

	private static DistributionServer _server;

	@BeforeClass
	public static void startServer() throws Exception {
		_server = AppHost.startServer(new File("stubs/folios"));
	}

	@AfterClass
	public static void stopServer() {
		AppHost.stopServer(_server);
	}

	/** Opens the sample folder (as FolioOpenController.openFolio(File) does) and moves to the PDF article (as a TOC row does). */
	private static ActivityController<FolioActivity> openAtPdfPage() throws Exception {
		return openAtPdfPage(new File("stubs/folios/sample"));
	}

	private static ActivityController<FolioActivity> openAtPdfPage(File folio) throws Exception {
		// The folio folder goes in the folio_dir extra as a file URI of its absolute path.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class)
				.putExtra("folio_dir", Uri.fromFile(folio.getAbsoluteFile()));
		ActivityController<FolioActivity> reader = Robolectric.buildActivity(FolioActivity.class, intent).setup();
		// Gives the folio time to load before the position is set.
		AppHost.idle(300);
		MainApplication.getApplication().getApplicationGraph().get(NavigationController.class)
				.setFolioPosition("pdfpage", NavigationController.SetFolioPositionOptions.NONE);
		return reader;
	}

	/** The view showing the given file of the page (the PDF page has a whole-page view and a zoom viewport view). */
	private static AssetView view(FolioActivity reader, String file, boolean viewport) throws Exception {
		// Polls up to 500 times, 10 ms apart, because the asset views are added while the page
		// loads; it returns null after about 5 s.
		for (int i = 0; i < 500; i++) {
			for (AssetView view : AppHost.find(reader, AssetView.class)) {
				// Matches a view by the last path segment of its asset and by whether its renderer
				// scales with the viewport: the zoom view does, the whole-page view does not.
				if (view._asset.uri.getLastPathSegment().equals(file) && view._renderer.isViewportScalable() == viewport) {
					return view;
				}
			}
			AppHost.idle(10);
		}
		return null;
	}

	/** The bitmap of the view once it is shown with one (null if that does not happen within 5 s). */
	private static RefCountedBitmap shownBitmap(AssetView view) throws Exception {
		for (int i = 0; i < 500; i++) {
			// When both are set, the posted bitmap is taken before the canvas bitmap.
			RefCountedBitmap bitmap = view._postedBitmap != null ? view._postedBitmap : view._canvasBitmap;
			// isShown() also requires every ancestor to be visible, so a hidden view that already
			// has a bitmap keeps the loop waiting.
			if (view.isShown() && bitmap != null) {
				return bitmap;
			}
			AppHost.idle(10);
		}
		return null;
	}

	@Before
	public void primeNativeGraphics() {
		AppHost.primeNativeGraphics();
	}

	@Test
	public void rendersThePageOverItsThumbnailAndSharperWhenZoomed() throws Exception {
		// A slow engine: its worker is busy until the thumbnail has been seen.
		final CountDownLatch engineBusy = new CountDownLatch(1);
		// A task posted ahead of the page blocks the PDF engine's worker on the latch for up to 10
		// s, so the page cannot render until the latch is released.
		MainApplication.getApplication().getApplicationGraph().get(PdfManager.class).getPdfLibrary()
				.postToWorkerThread(new Runnable() {
					@Override
					public void run() {
						try {
							engineBusy.await(10, TimeUnit.SECONDS);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
				});
		FolioActivity reader = openAtPdfPage().get();
		AssetView page = view(reader, "page.pdf", false);
		AssetView thumbnail = view(reader, "page_t.png", false);
		assertNotNull(shownBitmap(thumbnail));
		// While the engine is blocked, only the thumbnail shows.
		assertFalse(page.isShown());
		engineBusy.countDown();

		RefCountedBitmap rendered = shownBitmap(page);
		assertTrue(rendered instanceof PdfBitmap);
		// The rendering is as wide as the view, so it was made at the view's size and not scaled
		// up from the thumbnail.
		assertEquals(page.getWidth(), rendered.getBitmap().getWidth());
		// Once the rendered page shows, the thumbnail is hidden.
		assertFalse(thumbnail.isShown());

		View window = reader.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// Two taps at one point, with events at t, t+30, t+100 and t+130 and both sharing down
		// time t, form a double tap, which zooms.
		for (int tap = 0; tap < 2; tap++) {
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * tap, MotionEvent.ACTION_DOWN, 160, 240, 0));
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * tap + 30, MotionEvent.ACTION_UP, 160, 240, 0));
		}
		RefCountedBitmap zoomed = shownBitmap(view(reader, "page.pdf", true));
		assertTrue(zoomed instanceof PdfBitmap);
		// The zoomed rendering is made at twice the page's anchor scaling factor.
		assertEquals(2 * page._anchorScalingFactor, zoomed.getScalingFactor(), 0.001);
	}

	@Test
	public void pageWithoutThumbnailIsRenderedAlone() throws Exception {
		File folio = new File(AppHost.copyOfSampleFolios(), "sample");
		File manifest = new File(folio, "pdfpage/Folio.xml");
		String xml = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
		// In a copy of the sample, removes every browseThumbnail tag, together with the whitespace
		// before it, from the PDF article's manifest.
		Files.write(manifest.toPath(), xml.replaceAll("\\s*<browseThumbnail[^>]*>", "").getBytes(StandardCharsets.UTF_8));

		assertTrue(shownBitmap(view(openAtPdfPage(folio).get(), "page.pdf", false)) instanceof PdfBitmap);
	}

	@Test
	public void renderedPageIsCachedAndReadBackWhenShownAgain() throws Exception {
		// A device with its external storage mounted and room on it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers a file system at / with 1 << 20 blocks, half of them free and available, so
		// the cache finds room.
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		File cached = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(),
				"folios/sample/pdfpage/StackResources/page_page1.png");

		ActivityController<FolioActivity> first = openAtPdfPage();
		assertTrue(shownBitmap(view(first.get(), "page.pdf", false)) instanceof PdfBitmap);
		// Polls up to 300 times, 10 ms apart, until the cached file has content; the further 200
		// ms lets the write go on.
		for (int i = 0; i < 300 && cached.length() == 0; i++) {
			AppHost.idle(10);
		}
		AppHost.idle(200);
		assertTrue(cached.length() > 0);
		first.get().finish();
		// The first reader is finished and taken through pause, stop and destroy, so the second
		// open builds new views.
		first.pause().stop().destroy();

		AssetView page = view(openAtPdfPage().get(), "page.pdf", false);
		RefCountedBitmap fromCache = shownBitmap(page);
		// A bitmap read from the cache is not a PdfBitmap, yet it still matches the view's width.
		assertFalse(fromCache instanceof PdfBitmap);
		assertEquals(page.getWidth(), fromCache.getBitmap().getWidth());
	}
}
