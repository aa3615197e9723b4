/*
 * Robolectric tests of the web-based shop (BookStoreActivity), the buy screen (ToBuyActivity) and
 * the bought-books screen (BoughtActivity), run against the BookStoreServer test double. A link
 * tap is simulated by calling the screen's WebViewClient.shouldOverrideUrlLoading directly with
 * the link's URL. The server's hold and release show that a request runs off the main thread: the
 * test waits until the request is pending, checks the screen, then lets it answer. The wait
 * helpers poll the main looper up to 200 times at 50 ms (about 10 seconds), and books are checked
 * through the database with exactly one record per name.
 */
package com.soltazo.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.soltazo.android.cache.CommonCache;
import com.soltazo.android.server.BookStoreServer;

import java.io.File;

import org.geometerplus.fbreader.library.Book;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The shop (tabs, try-read, purchase), the buy screen and the bought-books screen. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	/**
	 * Base URL the tests expect the shop's pages and files to be built on.
	 */
	static final String HOST = "http://www.bookstore.example";

	@Before
	public void setUp() {
		// CommonCache and the test server keep state in static fields between tests, so each test
		// starts from TestApp.reset().
		TestApp.reset();
	}

	/** Opens the shop from the shelf's 书城 button with the extras the shelf gives. */
	private static BookStoreActivity openShop() {
		MainActivity shelf = TestApp.startShelf();
		// The shelf's 书城 button; the intent it starts is passed on unchanged, so the shop gets the
		// shelf's own extras.
		shelf.findViewById(R.id.menu_botton_cate).performClick();
		BookStoreActivity shop = Robolectric.buildActivity(BookStoreActivity.class,
				shadowOf(TestApp.app()).getNextStartedActivity()).setup().get();
		TestApp.idle();
		return shop;
	}

	private static String title(BookStoreActivity shop) {
		return ((TextView) shop.findViewById(R.id.book_store_title)).getText().toString();
	}

	private static String page(BookStoreActivity shop) {
		// The URL the shop's WebView last loaded, the page a test treats as showing.
		return shadowOf(shop.webView).getLastLoadedUrl();
	}

	/** Taps a bottom tab: its server check runs off the main thread (held meanwhile), then the tab's page loads. */
	private static void tab(BookStoreActivity shop, int id, String url) throws Exception {
		// Holding before the click keeps the tab's check pending; waiting() > 0 then shows it
		// reached the server while the main thread was idling.
		BookStoreServer.hold();
		shop.findViewById(id).performClick();
		TestApp.await(() -> BookStoreServer.waiting() > 0);
		BookStoreServer.release();
		TestApp.await(() -> url.equals(page(shop)));
	}

	/** A page's link, handed to the screen's WebViewClient as the WebView does. */
	private static void tap(WebView webView, String url) {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// true means the client handled the link itself and the WebView should not load it.
		assertTrue(client.shouldOverrideUrlLoading(webView, url));
	}

	/** Waits (bounded) for the screen's background work to open the next screen. */
	private static Intent waitForNextScreen() throws Exception {
		for (int i = 0; i < 200; i++) {
			TestApp.idle();
			// Reads activities started through the application, so a screen opened from any
			// context counts.
			Intent next = shadowOf(TestApp.app()).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no screen opened");
	}

	/** Waits (bounded) for an alert dialog with this message and returns it. */
	private static AlertDialog waitForDialog(String message) throws Exception {
		for (int i = 0; i < 200; i++) {
			TestApp.idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The message is a CharSequence, so it is compared as a string; String.valueOf turns a
			// null message into "null", which matches no expected text.
			if (dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()))) {
				return dialog;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog: " + message);
	}

	private static Book shelfBook(String name) {
		Book found = null;
		for (Book book : CommonCache.loadBooks()) {
			if (name.equals(book.getBookname())) {
				// A second record with the same name fails here, so a full book must replace its
				// trial record rather than be added beside it.
				assertEquals("one record for " + name, null, found);
				found = book;
			}
		}
		assertNotNull(name + " on the shelf", found);
		return found;
	}

	private static String sd(String path) {
		// Prefixes a path with external storage, e.g. "/yanshangBookTry/1021_v.epub".
		return Environment.getExternalStorageDirectory() + path;
	}

	@Test
	public void tabsTitlesSearchAndOfflinePage() throws Exception {
		String uid = TestApp.login("reader1", "pw1");
		BookStoreActivity shop = openShop();
		// The shop opens on the recommendations page for the logged-in user's uid, titled 精品推荐.
		assertEquals(HOST + "/app_yans/rec_android.aspx?uid=" + uid, page(shop));
		assertEquals("精品推荐", title(shop));

		tab(shop, R.id.rdo_menu_bottom_2special, HOST + "/app_yans/special_android.aspx?uid=" + uid);
		assertEquals("今日特价", title(shop));
		tab(shop, R.id.rdo_menu_bottom_3topic, HOST + "/app_yans/topic_android.aspx?uid=" + uid);
		assertEquals("特色专题", title(shop));
		tab(shop, R.id.rdo_menu_bottom_4cate, HOST + "/app_yans/cate_android.aspx?uid=" + uid);
		assertEquals("分类浏览", title(shop));
		// links of the category page: the title comes from the URL
		tap(shop.webView, HOST + "/app_yans/cate_books.aspx?id=0&title=%E5%BF%83%E7%90%86%E5%AD%A6");
		assertEquals("心理学", title(shop));
		tap(shop.webView, HOST + "/app_yans/cate_page.aspx?id=1&page=1&title=%E7%BB%8F%E6%B5%8E%E9%87%91%E8%9E%8D");
		assertEquals("经济金融", title(shop));
		// The search tab loads the recommendations page again and shows its title.
		tab(shop, R.id.rdo_menu_bottom_5search, HOST + "/app_yans/rec_android.aspx?uid=" + uid);
		assertEquals("精品推荐", title(shop));

		shop.eText.setText("医治");
		// Enter in the search box loads the search page with the keyword URL-encoded and the uid
		// appended.
		shop.eText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(HOST + "/app_yans/search_android.aspx?keyword=%E5%8C%BB%E6%B2%BB&uid=" + uid, page(shop));
		assertEquals("检索结果", title(shop));

		// the server answers the tab's check with an error: the offline page
		BookStoreServer.setUnavailable(true);
		shop.findViewById(R.id.rdo_menu_bottom_2special).performClick();
		TestApp.await(() -> "file:///android_asset/wlbg.html".equals(page(shop)));
	}

	@Test
	public void tryReadSavesTrialAndRefusesRepeats() throws Exception {
		BookStoreActivity shop = openShop();
		// A partfile link with a book id starts a try-read of that book.
		tap(shop.webView, HOST + "/partfile.aspx?id=1021");
		Intent next = waitForNextScreen();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The try-read reopens the shelf with isFromDown set and the download flag on, the state
		// ShelfJobsTest.chooseTrial sets up by hand.
		assertTrue(next.getBooleanExtra("isFromDown", false));
		assertTrue(CommonCache.isDownloadRunning);
		Book trial = shelfBook("唐诗小札");
		assertEquals(2, trial.getInstalltype());
		assertEquals("", trial.getEndbook());
		assertEquals(HOST + "/files/1021_v.epub", trial.getFileUrl());
		// The trial file goes in yanshangBookTry, and its cover is saved under
		// yanshangBookTry/cover with a non-empty file.
		assertEquals(sd("/yanshangBookTry/1021_v.epub"), trial.File.getPath());
		assertEquals(sd("/yanshangBookTry/cover/1021.png"), trial.getBookCover());
		assertTrue(new File(trial.getBookCover()).length() > 0);

		// the shelf shows it with its progress bar while the download runs
		MainActivity shelf = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestApp.idle();
		int pos = 0;
		// Finds the trial's grid position by server id, since the grid follows allBooks order.
		for (Book book : CommonCache.allBooks) {
			if (book.getServerBookId().equals("1021")) {
				break;
			}
			pos++;
		}
		View cell = MainActivity.adapter.getView(pos, null, null);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.pbar).getVisibility());

		// A second try-read of the same book only toasts that it is already downloaded.
		tap(shop.webView, HOST + "/partfile.aspx?id=1021");
		assertEquals("已经下载了该书，如果需要重新下载，请删除书架上的此书", ShadowToast.getTextOfLatestToast());
		// Another book while a download is running only toasts to wait.
		tap(shop.webView, HOST + "/partfile.aspx?id=2036");
		TestApp.idle();
		assertEquals("您有图书正在下载，请稍后下载", ShadowToast.getTextOfLatestToast());
		// Two bundled books plus the one trial, so neither refused tap added a record.
		assertEquals(3, CommonCache.loadBooks().size());
	}

	@Test
	public void fullBookNeedsLoginThenPaymentOrPurchase() throws Exception {
		BookStoreActivity shop = openShop();
		// Buying while logged out opens the login screen and sets returnType to 1.
		tap(shop.webView, HOST + "/inapppurchase.aspx?id=1021");
		Intent login = shadowOf(TestApp.app()).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(1, CommonCache.returnType);

		String uid = TestApp.login("buyer", "pw");
		tap(shop.webView, HOST + "/inapppurchase.aspx?id=1021");
		// Logged in, the purchase link asks for confirmation with the book's name and price; the
		// neutral button confirms.
		AlertDialog ask = waitForDialog("《唐诗小札》全本需购买，价格￥15.00，是否购买？");
		ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The payment fails with status code 4000, and the shelf stays at its two bundled books
		// with no download running.
		waitForDialog("支付失败。交易状态码:4000");
		assertEquals(2, CommonCache.loadBooks().size());
		assertFalse(CommonCache.isDownloadRunning);

		// bought: the bundled trial of 医治的心 becomes the full book in the user's folder
		BookStoreServer.recordPurchase(uid, "5477");
		long trialId = shelfBook("医治的心").getId();
		// A message-box link for a bought book shows the decoded msg text as its dialog message,
		// and confirming downloads the full book.
		tap(shop.webView, HOST + "/messagebox.aspx?msg=%E4%B8%8B%E8%BD%BD%E5%85%A8%E6%9C%AC&item=pay&id=5477");
		waitForDialog("下载全本").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Intent next = waitForNextScreen();
		assertTrue(next.getBooleanExtra("isFromDown", false));
		Book full = shelfBook("医治的心");
		// The same record id shows that the bundled trial record was updated in place.
		assertEquals(trialId, full.getId());
		assertEquals("5477.epub", full.getEndbook());
		// The full book is pending (2), comes from the user's folder on the host and is stored
		// under yanshangBook/<uid>/book.
		assertEquals(2, full.getInstalltype());
		assertEquals(HOST + "/files/" + uid + "/5477.epub", full.getFileUrl());
		assertEquals(sd("/yanshangBook/" + uid + "/book/5477_v.epub"), full.File.getPath());
	}

	@Test
	public void buyScreenLoadsBuyPageAndRunsTryRead() throws Exception {
		String uid = TestApp.login("reader2", "pw2");
		TestApp.startShelf();
		Intent intent = new Intent(TestApp.app(), ToBuyActivity.class).putExtra("ServerBookId", "2036");
		ToBuyActivity buy = Robolectric.buildActivity(ToBuyActivity.class, intent).setup().get();
		WebView webView = (WebView) buy.findViewById(R.id.webView);
		// The buy screen loads its own detail page for the given id, with the uid appended.
		assertEquals("http://www.shop.example/app/01_01_android.aspx?id=2036&uid=" + uid,
				shadowOf(webView).getLastLoadedUrl());
		// A partfile link on the buy screen runs the same try-read as in the shop.
		tap(webView, HOST + "/partfile.aspx?id=2036");
		assertTrue(waitForNextScreen().getBooleanExtra("isFromDown", false));
		Book trial = shelfBook("家常菜谱");
		assertEquals(2, trial.getInstalltype());
		assertEquals(HOST + "/files/2036_v.epub", trial.getFileUrl());
	}

	@Test
	public void buyScreenDownloadsBoughtBookFromMessageBox() throws Exception {
		String uid = TestApp.login("reader7", "pw7");
		BookStoreServer.recordPurchase(uid, "5477");
		TestApp.startShelf();
		Intent intent = new Intent(TestApp.app(), ToBuyActivity.class).putExtra("ServerBookId", "5477");
		ToBuyActivity buy = Robolectric.buildActivity(ToBuyActivity.class, intent).setup().get();
		// The same message-box link as in the shop, here on the buy screen.
		tap((WebView) buy.findViewById(R.id.webView), HOST + "/messagebox.aspx?msg=%E4%B8%8B%E8%BD%BD%E5%85%A8%E6%9C%AC&item=pay&id=5477");
		waitForDialog("下载全本").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(waitForNextScreen().getBooleanExtra("isFromDown", false));
		assertEquals(HOST + "/files/" + uid + "/5477.epub", shelfBook("医治的心").getFileUrl());
	}

	@Test
	public void buyScreenMarksOnlyThatBookAndKeepsSessionOnShopHosts() throws Exception {
		String uid = TestApp.login("reader6", "pw6");
		TestApp.startShelf();
		fullCopyOnShelf(uid);
		CommonCache.SESSIONID = "ASP.NET_SessionId=s1";
		Intent intent = new Intent(TestApp.app(), ToBuyActivity.class).putExtra("ServerBookId", "2036");
		WebView webView = (WebView) Robolectric.buildActivity(ToBuyActivity.class, intent).setup().get().findViewById(R.id.webView);
		String detail = "http://www.shop.example/app/01_01_android.aspx?id=";
		// A detail link for a book the user holds as a full copy gets &hasdown=yes as well as the
		// uid.
		tap(webView, detail + "1021");
		assertEquals(detail + "1021&uid=" + uid + "&hasdown=yes", shadowOf(webView).getLastLoadedUrl());
		// Id 102 only shares a prefix with 1021, and gets no hasdown mark, so the book is matched
		// by its whole id.
		tap(webView, detail + "102");
		assertEquals(detail + "102&uid=" + uid, shadowOf(webView).getLastLoadedUrl());
		// The session cookie from CommonCache.SESSIONID is set for the shop host.
		assertEquals("ASP.NET_SessionId=s1", CookieManager.getInstance().getCookie(detail + "102"));
		tap(webView, "http://www.other.example/page");
		// A link to another host loads unchanged and gets no session cookie.
		assertEquals("http://www.other.example/page", shadowOf(webView).getLastLoadedUrl());
		assertNull(CookieManager.getInstance().getCookie("http://www.other.example/page"));
		// SESSIONID is static, so it is cleared here to keep it out of later tests.
		CommonCache.SESSIONID = "";
	}

	/** 唐诗小札 stands on the user's shelf as a full copy. */
	private static void fullCopyOnShelf(String uid) {
		// A saved record with an end-book name and no install type set, owned by the given user.
		Book full = new Book();
		full.setBookname("唐诗小札");
		full.setEndbook("1021.epub");
		full.setServerBookId("1021");
		full.setLocalUserId(uid);
		full.save();
		// Reloading allBooks keeps the shelf's cached list in step with the new record.
		CommonCache.allBooks = CommonCache.loadBooks();
	}

	/** The 全部图书 list once its background request has filled it. */
	private static Adapter listed(BoughtActivity bought) throws Exception {
		// The list view itself appears only once the background request has answered, so both the
		// view and its adapter are awaited.
		TestApp.await(() -> bought.findViewById(R.id.lv_allbooks) != null
				&& ((ListView) bought.findViewById(R.id.lv_allbooks)).getAdapter() != null);
		return ((ListView) bought.findViewById(R.id.lv_allbooks)).getAdapter();
	}

	private static boolean showsUnLogin(BoughtActivity bought) {
		boolean unLogin = false;
		// The last visible fragment decides, and the result is true only if it is
		// Fragment_UnLogin.
		for (Fragment f : bought.getSupportFragmentManager().getFragments()) {
			if (f != null && f.isVisible()) {
				unLogin = f instanceof Fragment_UnLogin;
			}
		}
		return unLogin;
	}

	@Test
	public void boughtBooksNeedLoginAndPurchases() throws Exception {
		TestApp.startShelf().findViewById(R.id.menu_top_bought).performClick();
		Intent open = shadowOf(TestApp.app()).getNextStartedActivity();
		BoughtActivity bought = Robolectric.buildActivity(BoughtActivity.class, open).setup().get();
		TestApp.idle();
		// Logged out, the screen shows the not-logged-in fragment and a notice dialog that
		// bt_dialog closes.
		assertTrue(showsUnLogin(bought));
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		notice.findViewById(R.id.bt_dialog).performClick();
		assertFalse(notice.isShowing());

		String uid = TestApp.login("reader3", "pw3");
		BoughtActivity empty = Robolectric.buildActivity(BoughtActivity.class, open).setup().get();
		// Logged in with no purchases, the screen still ends on the not-logged-in fragment.
		TestApp.await(() -> showsUnLogin(empty));

		// bought later: the empty list was not kept, so the next visit lists the book
		BookStoreServer.recordPurchase(uid, "5477");
		// A new screen built after the purchase asks the server again and lists the book.
		BoughtActivity later = Robolectric.buildActivity(BoughtActivity.class, open).setup().get();
		assertEquals(1, listed(later).getCount());
		assertFalse(showsUnLogin(later));
	}

	@Test
	public void boughtBooksListAndDownload() throws Exception {
		String uid = TestApp.login("reader4", "pw4");
		BookStoreServer.recordPurchase(uid, "5477");
		BookStoreServer.recordPurchase(uid, "1021");
		TestApp.startShelf();
		// 唐诗小札 is already on the shelf as a full copy
		fullCopyOnShelf(uid);

		BookStoreServer.hold();
		BoughtActivity bought = Robolectric.buildActivity(BoughtActivity.class).setup().get();
		// While the server is held, the list view does not exist yet.
		assertNull(bought.findViewById(R.id.lv_allbooks)); // the list is fetched off the main thread
		TestApp.await(() -> BookStoreServer.waiting() > 0);
		BookStoreServer.release();
		TestApp.await(() -> bought.findViewById(R.id.lv_allbooks) != null);
		assertFalse(showsUnLogin(bought));
		// The fetched list is written to yanshangBookList/BookList.
		assertTrue(new File(sd("/yanshangBookList/BookList")).exists());
		ListView all = (ListView) bought.findViewById(R.id.lv_allbooks);
		TestApp.await(() -> all.getAdapter() != null);
		assertEquals(2, all.getAdapter().getCount());
		// Row 1 is the book already on the shelf as a full copy: its button reads 已下载 on three
		// lines and is disabled, while row 0's button stays enabled.
		Button done = (Button) all.getAdapter().getView(1, null, all).findViewById(R.id.bt_load);
		assertEquals("已\n下\n载", done.getText().toString());
		assertFalse(done.isEnabled());
		assertTrue(all.getAdapter().getView(0, null, all).findViewById(R.id.bt_load).isEnabled());

		// ll_b_r switches to the not-yet-downloaded tab, which lists only 医治的心.
		bought.findViewById(R.id.ll_b_r).performClick();
		TestApp.idle();
		ListView unload = (ListView) bought.findViewById(R.id.lv_allbooks_b);
		TestApp.await(() -> unload.getAdapter() != null);
		assertEquals(1, unload.getAdapter().getCount());
		View row = unload.getAdapter().getView(0, null, unload);
		assertEquals("医治的心", ((TextView) row.findViewById(R.id.tv_bookname)).getText().toString());
		row.findViewById(R.id.bt_load).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		// Confirming in the dialog closes it and starts the full download through the shelf.
		ask.findViewById(R.id.bt_dialog_yes).performClick();
		assertFalse(ask.isShowing());
		assertTrue(waitForNextScreen().getBooleanExtra("isFromDown", false));
		Book book = shelfBook("医治的心");
		assertEquals("5477.epub", book.getEndbook());
		// The bundled record now describes the pending full book in the user's folder.
		assertEquals(2, book.getInstalltype());
		assertEquals(HOST + "/files/" + uid + "/5477.epub", book.getFileUrl());
	}

	@Test
	public void boughtListsFollowNewPurchasesWithoutBlocking() throws Exception {
		String uid = TestApp.login("reader5", "pw5");
		BookStoreServer.recordPurchase(uid, "5477");
		TestApp.startShelf();
		// The first visit lists the one book bought so far.
		assertEquals(1, listed(Robolectric.buildActivity(BoughtActivity.class).setup().get()).getCount());

		// bought later: both tabs ask the server again, off the main thread
		BookStoreServer.recordPurchase(uid, "1021");
		BookStoreServer.hold();
		BoughtActivity bought = Robolectric.buildActivity(BoughtActivity.class).setup().get();
		bought.findViewById(R.id.ll_b_r).performClick();
		TestApp.idle();
		ListView all = (ListView) bought.findViewById(R.id.lv_allbooks);
		ListView unload = (ListView) bought.findViewById(R.id.lv_allbooks_b);
		// While the server is held, neither tab's list has an adapter, so both wait for fresh
		// answers instead of showing cached ones.
		TestApp.await(() -> BookStoreServer.waiting() > 0);
		assertNull(all.getAdapter());
		assertNull(unload.getAdapter());
		BookStoreServer.release();
		TestApp.await(() -> all.getAdapter() != null && unload.getAdapter() != null);
		assertEquals(2, all.getAdapter().getCount());
		// After release both tabs list the two bought books; neither is on the shelf as a full
		// copy, so the second tab lists both.
		assertEquals(2, unload.getAdapter().getCount());
	}
}
