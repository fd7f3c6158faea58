/*
 * Drives SdcardBrowserActivity, started by an explicit intent, over Robolectric's external
 * storage. A folder holding a sample folio is listed with a green background and a plain folder
 * with none. Clicking the plain folder enters it, and clicking the folio starts FolioActivity with
 * the folio's folder under "folio_dir". The resulting intent is then built into a FolioActivity,
 * which must stay open and make the sample the current folio in FolioViewModel. The class runs a
 * DistributionServer from AppHost for its duration.
 */
package ch.lorleto.cr7_01.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ch.lorleto.cr7_01.AppHost;
import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.folioview.FolioActivity;
import ch.lorleto.cr7_01.folioview.model.FolioViewModel;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.DistributionServer;

/** The SD-card browser (the activity the manifest declares, started by its intent) opens a folio folder. */
@RunWith(RobolectricTestRunner.class)
public class SdcardBrowserActivityTest {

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
	public void marksTheFolioFoldersAndOpensOne() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		File sample = new File(storage, "sample");
		// The sample is moved out of a fresh copy into the storage root, so it becomes a direct
		// child listed beside the empty "notes" folder.
		Files.move(new File(AppHost.copyOfSampleFolios(), "sample").toPath(), sample.toPath());
		new File(storage, "notes").mkdirs();

		SdcardBrowserActivity browser = Robolectric.buildActivity(SdcardBrowserActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SdcardBrowserActivity.class)).setup().get();
		ListView list = AppHost.find(browser, ListView.class).get(0);
		// populateItems makes the ListView create its child views, so getChildAt returns the rows.
		// The test expects notes first and sample second.
		shadowOf(list).populateItems();
		TextView notes = (TextView) list.getChildAt(0);
		TextView folio = (TextView) list.getChildAt(1);
		assertEquals("notes", notes.getText().toString());
		assertNull(notes.getBackground()); // a folder without Folio.xml is not marked as a folio
		assertEquals("sample", folio.getText().toString());
		assertEquals(Color.GREEN, ((ColorDrawable) folio.getBackground()).getColor());

		shadowOf(list).performItemClick(0); // not a folio: the browser goes into the folder
		assertNull(shadowOf(browser).getNextStartedActivity());
		// Entering the empty notes folder starts nothing and leaves the list empty.
		assertEquals(0, list.getAdapter().getCount());

		AppHost.find(browser, Button.class).get(0).performClick(); // BACK
		// The list is repopulated because its contents changed after going back. Row 1 is then the
		// sample folio again.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(1);
		Intent intent = shadowOf(browser).getNextStartedActivity();
		// The intent carries the folio folder as a file URI.
		assertEquals(Uri.fromFile(sample), intent.getParcelableExtra("folio_dir", Uri.class));
		FolioActivity reader = Robolectric.buildActivity(FolioActivity.class, intent).setup().get();
		assertFalse(reader.isFinishing());
		assertEquals("sample", MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class)
				.getCurrentFolio().getId());
	}
}
