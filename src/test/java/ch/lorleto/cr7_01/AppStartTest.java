/*
 * Checks under Robolectric that the app's dependency graph validates. Once the library's
 * operations against a local server over stubs/folios finish, it checks that exactly two covers
 * are visible and at least one offers Download. The server lives for the whole class and starts
 * before MainApplication is created, so the endpoint settings point at it.
 */
package ch.lorleto.cr7_01;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import ch.lorleto.cr7_01.library.CoverView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.DistributionServer;

/**
 * The program starts as its host starts it: MainApplication from the manifest builds the whole graph, and
 * LibraryActivity shows the covers of the stand-in server's folios.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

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
	public void startsAndShowsTheServersCovers() throws Exception {
		// validate checks every binding in the graph up front, so a missing one fails here rather
		// than on first use.
		MainApplication.getApplication().getApplicationGraph().validate();

		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		AppHost.waitForLibrary();

		List<String> actions = new ArrayList<String>();
		// Only visible covers count, so hidden CoverViews never change the total.
		for (CoverView cover : AppHost.find(activity, CoverView.class)) {
			if (cover.getVisibility() == View.VISIBLE) {
				actions.add(((TextView) cover.findViewById(R.id.cover_action)).getText().toString());
			}
		}
		// The two sample folios give one visible cover each.
		assertEquals(2, actions.size());
		assertEquals(true, actions.contains("Download"));
	}
}
