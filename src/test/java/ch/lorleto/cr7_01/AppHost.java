package ch.lorleto.cr7_01;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ch.lorleto.cr7_01.folioview.FolioActivity;
import ch.lorleto.cr7_01.folioview.toc.TocActivity;
import ch.lorleto.cr7_01.library.FolioOpenController;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.utils.operation.Operation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.DistributionServer;

/**
 * The program's host here: the stand-in distribution server on loopback with the app's endpoint settings pointing at
 * it (set before Robolectric creates MainApplication, so from a @BeforeClass), and helpers to let the app's background
 * work finish. Used by the start command (AppStart) and the jobs' tests.
 */
public final class AppHost {

	/** The endpoint settings and the server paths they point at. */
	private static final String[][] ENDPOINTS = { { "FulfillmentEdge", "" }, { "FulfillmentOrigin", "" },
			{ "ConfigurationServiceOrigin", "/config" }, { "EntitlementOrigin", "/entitlement" },
			{ "DirectEntitlement", DistributionServer.DIRECT_ENTITLEMENT_PATH } };

	private AppHost() {
	}

	/** Starts the server on a free port over the given folios folder and points the settings at it. */
	public static DistributionServer startServer(File folios) throws IOException {
		DistributionServer server = new DistributionServer(0, folios);
		server.start();
		for (String[] endpoint : ENDPOINTS) {
			System.setProperty("settings.Endpoints/" + endpoint[0], server.getBaseUrl() + endpoint[1]);
		}
		return server;
	}

	/**
	 * Decodes one image on the test's thread before the app runs: Robolectric's native graphics bind their JNI classes
	 * on the first decode, and the process aborts when two app threads make that first decode at once.
	 */
	public static void primeNativeGraphics() {
		BitmapFactory.decodeFile("stubs/folios/sample/story/StackResources/s1.png");
	}

	/** A copy of stubs/folios that a test may change (raise a version, break a part). */
	public static File copyOfSampleFolios() throws IOException {
		Path source = new File("stubs/folios").toPath();
		Path target = Files.createTempDirectory("folios");
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, target.resolve(source.relativize(path).toString()),
						java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return target.toFile();
	}

	public static void stopServer(DistributionServer server) {
		server.stop();
		for (String[] endpoint : ENDPOINTS) {
			System.clearProperty("settings.Endpoints/" + endpoint[0]);
		}
	}

	/**
	 * Runs the main looper until the library's state-changing operation (update, sign-in, ...) is done, and the one it
	 * may start then (the update after a sign-in).
	 */
	public static void waitForLibrary() throws InterruptedException {
		LibraryModel library = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper();
			Operation<?> operation = library.getCurrentStateChangingOperation();
			if (operation == null || operation.isDone()) {
				idle(200);
				if (library.getCurrentStateChangingOperation() == operation) {
					break;
				}
			}
			Thread.sleep(25);
		}
	}

	/** Lets background work post to the UI thread for a while, running the main looper meanwhile. */
	public static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		ShadowLooper.idleMainLooper();
	}

	/** Opens the folio in that folder from the given activity as the program does (FolioOpenController.openFolio(File)). */
	public static ActivityController<FolioActivity> openFolio(Activity from, File folder) throws InterruptedException {
		MainApplication.getApplication().getApplicationGraph().get(FolioOpenController.class).openFolio(folder);
		ActivityController<FolioActivity> folio = Robolectric.buildActivity(FolioActivity.class,
				Shadows.shadowOf(from).getNextStartedActivity()).setup();
		idle(1000);
		return folio;
	}

	/** Goes to the article at that index as a user does: the folio's TOC menu button, then the article's row. */
	public static void openFromToc(FolioActivity folio, int index) throws InterruptedException {
		Shadows.shadowOf(folio).clickMenuItem(R.id.toc_button);
		Activity toc = Robolectric.buildActivity(TocActivity.class, Shadows.shadowOf(folio).getNextStartedActivity()).setup().get();
		ListView rows = find(toc, ListView.class).get(0);
		rows.performItemClick(rows.getChildAt(index), index, index);
		idle(1000);
	}

	/** Every view of the given class in the activity's window, in layout order. */
	public static <V extends View> List<V> find(Activity activity, Class<V> type) {
		List<V> found = new ArrayList<V>();
		collect(activity.getWindow().getDecorView(), type, found);
		return found;
	}

	private static <V extends View> void collect(View view, Class<V> type, List<V> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}
}
