/*
 * Robolectric tests that drive the shelf through a simulated system download and a background
 * downloader, then check what was saved. chooseTrial stores a pending book and sets the shared
 * CommonCache fields. backToShelf reopens MainActivity so it enqueues the download, and downloadId
 * and request then find that request. The helpers fetch, progress and complete act as the download
 * host: they write the file, post status changes to the observed content URI and broadcast
 * completion. Assertions read records back through CommonCache.loadBooks, so they see what reached
 * the database rather than the shelf's cached list.
 */
package com.soltazo.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.soltazo.android.cache.CommonCache;
import com.soltazo.android.server.BookStoreServer;
import com.soltazo.android.utils.BookDownloader;
import com.soltazo.android.utils.DownloadManagerPro;
import com.soltazo.android.utils.FileTools;
import com.soltazo.android.utils.PreferencesUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** The shelf: download to the shelf (DownLoadService, BookDownloader), reading positions on resume, exit. */
@RunWith(RobolectricTestRunner.class)
public class ShelfJobsTest {

	/**
	 * Base URL the tests expect the app to build download URLs on, e.g. HOST +
	 * "/files/1021_v.epub" for server id 1021.
	 */
	static final String HOST = "http://www.bookstore.example";

	@Before
	public void setUp() {
		// CommonCache fields such as allBooks, choosedBook and isDownloadRunning are static, so
		// each test starts from TestApp.reset() rather than from what the previous test left.
		TestApp.reset();
	}

	/** The state BookStoreActivity's try-read leaves before it returns to the shelf. */
	static Book chooseTrial(String id, String name) {
		// The book is not saved until every field is set, so the one save call writes the full
		// pending record.
		Book book = new Book();
		book.setBookname(name);
		book.setServerBookId(id);
		book.setLocalUserId(CommonCache.curUserInfo.getUserId());
		// Part-book name is the server id plus "_v.epub", e.g. "1021" gives "1021_v.epub"; the
		// same name ends both the download URL and the local path below.
		book.setPartbook(id + "_v.epub");
		// An empty end-book name is what ShopTest asserts for a try-read book.
		book.setEndbook("");
		book.setFileUrl(HOST + "/files/" + id + "_v.epub");
		// Install type 2 is the pending state: the tests assert 2 before a download finishes and 3
		// after a successful one.
		book.setInstalltype(2);
		book.File = ZLFile.createFileByPath(Environment.getExternalStorageDirectory() + "/yanshangBookTry/" + book.getPartbook());
		new File(Environment.getExternalStorageDirectory(), "yanshangBookTry").mkdirs(); // BootActivity's folder
		book.save();
		// Reloads the shelf's list so the new record is in allBooks, whose order gives the grid
		// positions used by position().
		CommonCache.allBooks = CommonCache.loadBooks();
		CommonCache.choosedBook = book;
		// This flag is set together with choosedBook; ShopTest asserts it true after a real
		// try-read.
		CommonCache.isDownloadRunning = true;
		return book;
	}

	static MainActivity backToShelf() {
		// The system's download ids are row ids from 1 on; Robolectric counts from 0, so the host takes id 0 for another app.
		DownloadManager dm = (DownloadManager) TestApp.app().getSystemService(Context.DOWNLOAD_SERVICE);
		dm.enqueue(new DownloadManager.Request(android.net.Uri.parse(HOST + "/files/other.apk")));
		// The isFromDown extra is what the shop's try-read puts on the shelf intent; the tests
		// then expect the shelf itself to have enqueued the chosen book's download.
		return TestApp.startShelf(new Intent(TestApp.app(), MainActivity.class).putExtra("isFromDown", true));
	}

	static long downloadId() {
		// Returns the download id stored under DownLoadService's preference key, so it is only
		// meaningful after backToShelf has let the shelf enqueue its request.
		return PreferencesUtils.getLong(TestApp.app(), DownLoadService.KEY_NAME_DOWNLOAD_ID);
	}

	static ShadowDownloadManager.ShadowRequest request(long id) {
		DownloadManager dm = (DownloadManager) TestApp.app().getSystemService(Context.DOWNLOAD_SERVICE);
		// Looks the request up by id in the shadow download manager; after the request is removed
		// this lookup yields null, which the exit test checks.
		return shadowOf(shadowOf(dm).getRequest(id));
	}

	/** The host's part: the system fetches the request's URL into its destination and tells the app. */
	static File fetch(ShadowDownloadManager.ShadowRequest request) throws Exception {
		// The destination is whatever path the app gave its request, so the test writes exactly
		// where the app will look for the file.
		File dest = new File(request.getDestination().getPath());
		try (InputStream in = new URL(request.getUri().toString()).openStream()) {
			// REPLACE_EXISTING lets the copy overwrite a file already at the destination.
			Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return dest;
	}

	static void progress(ShadowDownloadManager.ShadowRequest request, int status, long bytes, long total) {
		request.setStatus(status);
		request.setBytesSoFar(bytes);
		request.setTotalSize(total);
		// Setting the fields alone notifies no one, so the change is posted on the URI the app
		// observes; idle() then runs the observer on the main looper.
		TestApp.app().getContentResolver().notifyChange(DownloadManagerPro.CONTENT_URI, null);
		TestApp.idle();
	}

	static void complete(long id) {
		// The broadcast the system sends when a download ends, carrying the id, so the app's
		// receiver can match it against its stored download id.
		TestApp.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		TestApp.idle();
	}

	static Book onShelf(String name) {
		// Reads from the database, not allBooks, and returns the first book with this name or null
		// when none matches.
		for (Book book : CommonCache.loadBooks()) {
			if (name.equals(book.getBookname())) {
				return book;
			}
		}
		return null;
	}

	static Intent tap(MainActivity shelf, String name) {
		// The empty loop drains every activity already started, so the intent returned below can
		// only come from this tap.
		while (shadowOf(TestApp.app()).getNextStartedActivity() != null) {
		}
		int pos = position(name);
		((GridView) shelf.findViewById(R.id.bookShelf)).performItemClick(null, pos, pos);
		return shadowOf(TestApp.app()).getNextStartedActivity();
	}

	static int position(String name) {
		// Searches allBooks because the grid shows the books in that list's order.
		for (int i = 0; i < CommonCache.allBooks.size(); i++) {
			if (name.equals(CommonCache.allBooks.get(i).getBookname())) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void chosenTrialDownloadsWithProgressAndOpensInReader() throws Exception {
		chooseTrial("1021", "唐诗小札");
		MainActivity shelf = backToShelf();

		long id = downloadId();
		ShadowDownloadManager.ShadowRequest request = request(id);
		assertEquals(HOST + "/files/1021_v.epub", request.getUri().toString());
		assertEquals(2, onShelf("唐诗小札").getInstalltype());

		// Progress at 70 of 100 must show the cell's bar at 70 and a toast saying the download is
		// nearly done.
		progress(request, DownloadManager.STATUS_RUNNING, 70, 100);
		View cell = MainActivity.adapter.getView(position("唐诗小札"), null, null);
		ProgressBar bar = (ProgressBar) cell.findViewById(R.id.pbar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(70, bar.getProgress());
		assertEquals("即将下载完成，正在处理中，请耐心等待...", ShadowToast.getTextOfLatestToast());
		int toasts = ShadowToast.shownToastCount();
		// A second running update at 90 of 100 must not add another toast, so the toast appears
		// once per download rather than on every update.
		progress(request, DownloadManager.STATUS_RUNNING, 90, 100);
		assertEquals(toasts, ShadowToast.shownToastCount());

		File file = fetch(request);
		// Success with bytes equal to the total size, followed by the completion broadcast, is the
		// order a finished download arrives in.
		progress(request, DownloadManager.STATUS_SUCCESSFUL, file.length(), file.length());
		complete(id);

		Book saved = onShelf("唐诗小札");
		// On completion the record moves from pending (2) to downloaded (3) and its file URL
		// changes from the server URL to the local file.
		assertEquals(3, saved.getInstalltype());
		assertEquals(file.getPath(), new File(saved.getFileUrl()).getPath());
		// The stored epub must still be a readable zip holding the styles file, which starts with
		// these two rules, and the first chapter entry.
		try (ZipFile zip = new ZipFile(file)) {
			String css = new String(zip.getInputStream(zip.getEntry("OEBPS/Styles/main.css")).readAllBytes(), "UTF-8");
			assertTrue(css, css.startsWith("body {margin:0 5%;}\nh2 {text-align:center;}"));
			assertTrue(zip.getEntry("OEBPS/Text/chapter1.xhtml") != null);
		}

		// Tapping the finished book opens FBReader with BookPath set to the local file.
		Intent reader = tap(shelf, "唐诗小札");
		assertEquals(FBReader.class.getName(), reader.getComponent().getClassName());
		assertEquals(saved.getFileUrl(), reader.getStringExtra("BookPath"));
	}

	@Test
	public void failedDownloadLeavesBookPending() throws Exception {
		chooseTrial("1021", "唐诗小札");
		backToShelf();
		long id = downloadId();
		// A failed status with total -1 followed by the completion broadcast must leave the record
		// pending (install type 2).
		progress(request(id), DownloadManager.STATUS_FAILED, 0, -1);
		complete(id);
		assertEquals(2, onShelf("唐诗小札").getInstalltype());
	}

	/** A failed download (refused, or cut off midway) leaves its book pending and the next book still downloads. */
	@Test
	public void backgroundDownloaderSavesNextPendingBookInUsersFolder() throws Exception {
		String uid = TestApp.login("reader1", "pw123456");
		MainActivity shelf = TestApp.startShelf();
		// The file URL sits in the user's folder on the test host, and the user has not bought
		// 2036 yet.
		pending(uid, "家常菜谱", "2036", HOST + "/files/" + uid + "/2036.epub");
		BookDownloader.checkAndDownload(shelf); // not bought yet: the server refuses the file
		// The flag going false shows the downloader has finished its attempt.
		TestApp.await(() -> !CommonCache.isDownloadRunning);
		assertEquals(2, onShelf("家常菜谱").getInstalltype());

		// A loopback server with a backlog of 1 that answers one connection: it reads the request,
		// sends a chunked header and a single 2-byte chunk "PK", then closes without the final
		// zero chunk, so the body ends early.
		ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = cut.accept()) { // the first bytes of the book, then the connection drops
				s.getInputStream().read(new byte[4096]);
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n2\r\nPK\r\n".getBytes());
			} catch (Exception e) {
			}
		}).start();
		// This book's URL points at the cutting server, so its download starts and then breaks
		// off.
		pending(uid, "唐诗小札", "1021", "http://127.0.0.1:" + cut.getLocalPort() + "/1021.epub");
		BookDownloader.checkAndDownload(shelf);
		TestApp.await(() -> !CommonCache.isDownloadRunning);
		// Closed only after the downloader has finished, so the accept above has already been
		// served.
		cut.close();

		// Once the purchase is recorded the server serves 2036, so the next run downloads it.
		BookStoreServer.recordPurchase(uid, "2036");
		BookDownloader.checkAndDownload(shelf);
		TestApp.await(() -> onShelf("家常菜谱").getInstalltype() == 3);

		// The full book is stored under the user's own folder using the part-book name
		// (2036_v.epub), not the end-book name.
		File file = new File(Environment.getExternalStorageDirectory(), "yanshangBook/" + uid + "/book/2036_v.epub");
		assertTrue(file.exists());
		Book saved = onShelf("家常菜谱");
		assertEquals(file.getPath(), new File(saved.getFileUrl()).getPath());
		assertFalse(CommonCache.isDownloadRunning);
		// The cut-off download must leave 唐诗小札 pending rather than mark it as saved.
		assertEquals(2, onShelf("唐诗小札").getInstalltype());
	}

	static void pending(String uid, String name, String id, String url) {
		// A pending full book: end-book name set, install type 2, and no server id, unlike
		// chooseTrial's try-read book.
		Book book = new Book();
		book.setBookname(name);
		book.setLocalUserId(uid);
		book.setPartbook(id + "_v.epub");
		book.setEndbook(id + ".epub");
		book.setFileUrl(url);
		book.setInstalltype(2);
		book.save();
		// Reloading allBooks keeps the shelf's cached list in step with the new record.
		CommonCache.allBooks = CommonCache.loadBooks();
	}

	/** A try-read book laid out without OEBPS/Text is processed and saved to the shelf. */
	@Test
	public void downloadWithoutTextFolderIsSaved() throws Exception {
		chooseTrial("1021", "唐诗小札");
		backToShelf();
		long id = downloadId();
		File file = new File(request(id).getDestination().getPath());
		// Writes the zip straight to the request's destination in place of fetch, with an OPS
		// folder and no OEBPS/Text.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("OPS/p.xhtml"));
			zip.write("<html/>".getBytes("UTF-8"));
		}
		progress(request(id), DownloadManager.STATUS_SUCCESSFUL, file.length(), file.length());
		complete(id);
		assertEquals(3, onShelf("唐诗小札").getInstalltype());
		try (ZipFile zip = new ZipFile(file)) {
			// Processing must keep the existing entry in the saved file.
			assertTrue(zip.getEntry("OPS/p.xhtml") != null);
		}
	}

	@Test
	public void resumedShelfHandsServerPositionToReader() throws Exception {
		String uid = TestApp.login("reader2", "pw123456");
		// Binds the download service before the shelf is built, so the shelf finds it running.
		TestApp.bindDownLoadService();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(TestApp.app(), MainActivity.class)).setup();
		TestApp.idle();
		// The server keys reading records by the shelf's local id (getMyId), not the server book
		// id.
		long localId = CommonCache.allBooks.get(position("医治的心")).getMyId();
		// Stores a reading record whose location string is "7,12,0", the value checked on the
		// shelf and in the reader intent below.
		BookStoreServer.recordReading(uid, String.valueOf(localId), "2024-05-01", 21, 30, false, "7,12,0");

		// Holding the server keeps the position request waiting, which shows it was sent while the
		// main thread stayed free.
		BookStoreServer.hold();
		// Pausing and resuming the shelf makes it ask the server for reading positions again.
		controller.pause().resume();
		TestApp.await(() -> BookStoreServer.waiting() > 0); // the positions are asked off the main thread
		BookStoreServer.release();
		// The location lands in the cached book in allBooks (getLcation), and the tap below reads
		// it from there.
		TestApp.await(() -> "7,12,0".equals(CommonCache.allBooks.get(position("医治的心")).getLcation()));

		// The reader intent carries the location under the "location" extra.
		assertEquals("7,12,0", tap(controller.get(), "医治的心").getStringExtra("location"));
	}

	@Test
	public void exitCancelsRunningDownloadAndClearsCache() throws Exception {
		chooseTrial("1021", "唐诗小札");
		MainActivity shelf = backToShelf();
		long id = downloadId();
		File half = new File(request(id).getDestination().getPath());
		// A three-byte partial file stands for a download that has not finished.
		Files.write(half.toPath(), new byte[] { 'P', 'K', 3 });
		FileTools tools = new FileTools(TestApp.app());
		tools.saveToSDCard("BookList", "cached list");
		// Setting the flag false first lets the test see the exit set it back to true.
		App.getInstance().setIfUpdate(false);

		// Back on the shelf asks for confirmation, and the dialog's positive button confirms the
		// exit.
		shelf.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();

		// Confirming the exit deletes the cached book list file, removes the download request and
		// its partial file, deletes the pending trial record, sets the update flag and finishes
		// the activity.
		assertFalse(new File(tools.DirPath, "BookList").exists());
		DownloadManager dm = (DownloadManager) TestApp.app().getSystemService(Context.DOWNLOAD_SERVICE);
		assertNull(shadowOf(dm).getRequest(id));
		assertFalse(half.exists());
		assertNull(onShelf("唐诗小札"));
		assertTrue(App.getInstance().getIfUpdate());
		assertTrue(shelf.isFinishing());
	}
}
