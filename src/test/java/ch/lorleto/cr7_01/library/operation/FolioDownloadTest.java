/*
 * Tests the folio download, update and queue operations from LibraryOperationFactory against one
 * DistributionServer per class, started on port 0 and serving a temporary folder. Each test copies
 * a sample folio from stubs/folios into that folder under its own id with folio(), builds and
 * persists the app's Folio for it, then runs the operation on the test thread with run(). Outcomes
 * are read from the operation's state, its ViewerException code and user message, and the folio's
 * installed parts. corruptedWhileRunning changes a served file once downloading has begun, which
 * is how the MD5 check is reached.
 */
package ch.lorleto.cr7_01.library.operation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.lorleto.cr7_01.AppHost;
import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.ViewerException;
import ch.lorleto.cr7_01.library.operation.exceptions.FolioDownloadException;
import ch.lorleto.cr7_01.model.ContentImpl;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.FolioFactory;
import ch.lorleto.cr7_01.model.vo.ArticleDescriptor;
import ch.lorleto.cr7_01.model.vo.FolioDescriptor;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.utils.ModificationKey;
import ch.lorleto.cr7_01.utils.operation.Operation;
import ch.lorleto.cr7_01.utils.operation.OperationState;

import dagger.ObjectGraph;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.DistributionServer;

/**
 * Folio downloads and updates against the stand-in server, which serves copies of the sample folios.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioDownloadTest {

	@ClassRule
	public static TemporaryFolder _temp = new TemporaryFolder();
	private static File _folios;
	private static DistributionServer _server;

	@BeforeClass
	public static void startServer() throws Exception {
		_folios = _temp.newFolder("folios");
		// With port 0 the server takes a free port, so the base URL can only be read after start()
		// for both endpoint settings.
		_server = new DistributionServer(0, _folios);
		_server.start();
		// The origin and the edge both point at this server, so every fulfillment request is
		// answered from the copies in _folios.
		System.setProperty("settings.Endpoints/FulfillmentOrigin", _server.getBaseUrl());
		System.setProperty("settings.Endpoints/FulfillmentEdge", _server.getBaseUrl());
	}

	@AfterClass
	public static void stopServer() {
		AppHost.stopServer(_server);
	}

	private static ObjectGraph graph() {
		return MainApplication.getApplication().getApplicationGraph();
	}

	/** A copy of a sample folio served under the given id, and the app's folio for it. */
	private static Folio folio(String sample, String id, boolean free, String entitlementType) throws Exception {
		Path source = new File("stubs/folios", sample).toPath();
		// Files.walk yields the source folder before its contents. The first path relativizes to
		// an empty name and creates the folder named by id, and every subfolder is created before
		// its files are copied in. Files.copy refuses an existing target, so each id may be used
		// only once per class run. The try block closes the stream.
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, _folios.toPath().resolve(id).resolve(source.relativize(path).toString()));
			}
		}
		FolioDescriptor descriptor = new FolioDescriptor();
		descriptor.id = id;
		// Version 1 matches serverVersion="1" in the sample Folio.xml, which the update test later
		// rewrites to 2.
		descriptor.serverVersion = 1;
		descriptor.isFree = free;
		descriptor.entitlementType = entitlementType;
		// The app's copy is kept under app/<id> in the same temporary root, apart from the served
		// folder.
		descriptor.root = new File(_temp.getRoot(), "app/" + id);
		Folio folio = graph().get(FolioFactory.class).createFolio(descriptor);
		folio.persist();
		return folio;
	}

	private static <T extends BaseFolioDownload<?>> T run(T download, Folio folio) {
		// The download fetches only the sections added to it. Here that is the folio's section
		// stored under the key "". run() executes synchronously, so the returned operation is
		// already finished.
		download.addSection(folio.getSections().get(""));
		download.run();
		return download;
	}

	private static String userMessage(Operation<?> operation) {
		// Only valid for a failed operation whose throwable is a ViewerException. Any other
		// throwable makes the cast fail.
		return ((ViewerException) operation.getThrowable()).getUserFacingErrorMessage();
	}

	@Test
	public void aPricedIssueWithoutEntitlementIsRefused() throws Exception {
		// Not free, with entitlement type "receipt", and no receipt registered in this class, so
		// the download has nothing that entitles it.
		Folio folio = folio("priced", "priced", false, "receipt");
		FolioDownload download = run(graph().get(LibraryOperationFactory.class).createFolioDownload(folio), folio);

		assertEquals(OperationState.FAILED, download.getState());
		assertEquals(FolioDownloadException.ENTITLEMENT_VERFICATION_FAILED, ((ViewerException) download.getThrowable()).getErrorCode());
		assertEquals(MainApplication.getResourceString(R.string.download_error_no_entitlement), userMessage(download));
		assertFalse(folio.isInstalled());
		// A direct request for an article part also gets 403, so the refusal comes from the server
		// and not only from the app.
		HttpURLConnection part = (HttpURLConnection) new URL(_server.getBaseUrl() + "/issues/priced/articles/page/1").openConnection();
		assertEquals(403, part.getResponseCode());
	}

	/** Once the manifest is read, the server's copy of an article changes: its archive no longer has the MD5. */
	private static <T extends BaseFolioDownload<?>> T corruptedWhileRunning(T download, final String article) {
		// The handler removes itself on the first dispatch with state DOWNLOADING, so the file is
		// changed exactly once, after the manifest with the original checksum has been read.
		download.getProgressSignal().add(new Signal.Handler<Operation<FolioDownloadProgress>>() {
			@Override
			public void onDispatch(Operation<FolioDownloadProgress> operation) {
				if (operation.getProgress().getState() == FolioDownloadProgress.State.DOWNLOADING) {
					operation.getProgressSignal().remove(this);
					// Appending one byte changes the file's MD5, so the part no longer matches the
					// manifest.
					append(new File(_folios, article), "x");
				}
			}
		});
		return download;
	}

	@Test
	public void aCorruptPartFailsWithTheMd5Error() throws Exception {
		Folio folio = folio("sample", "corrupt", true, null);
		FolioDownload download = run(corruptedWhileRunning(
				graph().get(LibraryOperationFactory.class).createFolioDownload(folio), "corrupt/cover/toc.png"), folio);

		assertEquals(OperationState.FAILED, download.getState());
		assertEquals(MainApplication.getResourceString(R.string.download_error_md5_mismatch), userMessage(download));
		assertFalse(folio.isInstalled());
	}

	@Test
	public void anUpdateBringsTheNewPartsAndKeepsTheOldOnesOnFailure() throws Exception {
		Folio folio = folio("sample", "updated", true, null);
		run(graph().get(LibraryOperationFactory.class).createFolioDownload(folio), folio);
		// The old cover root is kept to check that it survives the failed update and is removed
		// after the successful one.
		File oldCover = folio.getPartsMap().get("cover").getRoot();

		File folioXml = new File(_folios, "updated/Folio.xml");
		// Raising the served version to 2 gives the update a newer folio to fetch.
		Files.write(folioXml.toPath(), new String(Files.readAllBytes(folioXml.toPath()), StandardCharsets.UTF_8)
				.replace("serverVersion=\"1\" isFree", "serverVersion=\"2\" isFree").getBytes(StandardCharsets.UTF_8));
		FolioDescriptor newVersion = new FolioDescriptor();
		newVersion.id = "updated";
		newVersion.serverVersion = 2;
		// updateWith takes the folio's own ModificationKey, which is read here by reflection from
		// the private field on ContentImpl.
		Field key = ContentImpl.class.getDeclaredField("modificationKey");
		key.setAccessible(true);
		folio.updateWith((ModificationKey) key.get(folio), newVersion);
		// The descriptor now carries version 2 while version 1 is installed, so an update must be
		// possible.
		assertTrue(folio.canUpdate());

		// Corrupting the cover during the update must leave everything as it was: installed
		// version 1, the same cover root, and its toc.png still on disk.
		FolioUpdate failed = run(corruptedWhileRunning(
				graph().get(LibraryOperationFactory.class).createFolioUpdate(folio), "updated/cover/toc.png"), folio);
		assertEquals(OperationState.FAILED, failed.getState());
		assertEquals(1, folio.getInstalledVersion());
		assertEquals(oldCover, folio.getPartsMap().get("cover").getRoot());
		assertTrue(folio.getPartsMap().get("cover").isInstalled() && new File(oldCover, "toc.png").isFile());

		// The served toc.png still carries the "x" appended in the failed run. This clean run
		// completes, and the new cover's file must equal those served bytes.
		FolioUpdate update = run(graph().get(LibraryOperationFactory.class).createFolioUpdate(folio), folio);
		assertEquals(OperationState.COMPLETED, update.getState());
		assertEquals(2, folio.getInstalledVersion());
		File newCover = folio.getPartsMap().get("cover").getRoot();
		assertArrayEquals(Files.readAllBytes(new File(_folios, "updated/cover/toc.png").toPath()),
				Files.readAllBytes(new File(newCover, "toc.png").toPath()));
		// After a successful update the previous cover folder is deleted.
		assertFalse(oldCover.exists());
	}

	@Test
	public void aReprioritizedArticleIsDownloadedNext() {
		// A descriptor with three articles a, b and c and no files on disk. Each article's index
		// is its position in the list: 0, 1 and 2.
		FolioDescriptor descriptor = new FolioDescriptor();
		descriptor.id = "queued";
		for (String id : new String[] { "a", "b", "c" }) {
			ArticleDescriptor article = new ArticleDescriptor();
			article.id = id;
			article.index = descriptor.articleDescriptors.size();
			descriptor.articleDescriptors.add(article);
		}
		Folio folio = graph().get(FolioFactory.class).createFolio(descriptor);
		SectionDownload download = graph().get(LibraryOperationFactory.class).createSectionDownload(folio.getSections().get(""));
		download.getProgress();

		// Article 2 is "c". Moving it forward makes the queue yield c first and then a, ahead of
		// b.
		download.reprioritizeArticle(folio.getArticles().get(2));

		assertEquals("c", download._getDownloadQueue().poll().getId());
		assertEquals("a", download._getDownloadQueue().poll().getId());
	}

	/**
	 * Converts IOException to an unchecked exception, because the caller is a signal handler whose
	 * onDispatch cannot throw checked exceptions.
	 */
	private static void append(File file, String text) {
		try {
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
