/*
 * Runs the app once under Robolectric against a local distribution server over stubs/folios, then
 * reports the library screen. It prints the title, state and action of each visible cover and the
 * title of each visible menu item. The server starts before the class, so its endpoint settings
 * exist when MainApplication is created, and it stops afterwards.
 */
package ch.lorleto.cr7_01;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import ch.lorleto.cr7_01.library.CoverView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.DistributionServer;

/**
 * The start command (README): the stand-in server with the sample folios, then LibraryActivity launched by Robolectric
 * with the real MainApplication; prints what the library shows and writes target/library.png.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	private static DistributionServer _server;

	@BeforeClass
	public static void startServer() throws Exception {
		_server = AppHost.startServer(new File("stubs/folios"));
	}

	@AfterClass
	public static void stopServer() {
		AppHost.stopServer(_server);
	}

	@Test
	public void start() throws Exception {
		// Done before the activity is built, while only this thread decodes.
		AppHost.primeNativeGraphics();
		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		// Waits for the library's operations, then lets background work post for another 500 ms
		// before the views are read.
		AppHost.waitForLibrary();
		AppHost.idle(500);

		// Hidden CoverViews are skipped; only covers the user would see are printed.
		for (CoverView cover : AppHost.find(activity, CoverView.class)) {
			if (cover.getVisibility() == View.VISIBLE) {
				System.out.println("cover: " + text(cover, R.id.cover_title) + " | " + text(cover, R.id.cover_state)
						+ " | " + text(cover, R.id.cover_action));
			}
		}
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				System.out.println("menu: " + menu.getItem(i).getTitle());
			}
		}

		View window = activity.getWindow().getDecorView();
		// With qualifiers w360dp-h640dp-xhdpi (2x density), the screen is 720x1280 pixels, and
		// GraphicsMode NATIVE makes the draw produce real pixels.
		Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screenshot));
		// The target folder must already exist, which the Maven build ensures. The quality value
		// 100 has no effect on lossless PNG.
		try (OutputStream out = new FileOutputStream("target/library.png")) {
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/library.png");
	}

	/**
	 * Expects the cover to have a TextView with that id; a missing one throws
	 * NullPointerException.
	 */
	private static String text(View cover, int id) {
		return ((TextView) cover.findViewById(id)).getText().toString();
	}
}
