/*
 * Robolectric tests that drive the registration, login, boot, password, account, logout and
 * user-centre web screens against the in-process BookStoreServer and TestApp. Each test resets the
 * shared state, clicks views and follows the intent each click starts. It then checks toasts, the
 * saved Cookie and the cached BookList file. The helpers record the toast count before acting and
 * then run the main looper until a newer toast appears. The held variants stop the server's
 * answers until a call is known to be waiting, so the toast can only come after the answer is
 * released.
 */
package com.soltazo.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.soltazo.android.cache.CommonCache;
import com.soltazo.android.entity.UserInfo;
import com.soltazo.android.server.BookStoreServer;
import com.soltazo.android.utils.AESHelper;
import com.soltazo.android.utils.Cookie;
import com.soltazo.android.utils.FileTools;
import com.soltazo.android.utils.MD5Helper;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The account screens, each driven the way its user drives it. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		// The cache, server accounts and saved cookies are static or on disk and would otherwise
		// carry over from one test to the next.
		TestApp.reset();
	}

	@Test
	public void registerChecksInputAndGoesToLogin() throws Exception {
		// Nobody is logged in, so this button opens registration; in the account-change test,
		// after a login, the same button opens the change screen.
		Activity reg = open(center(), R.id.percenter_reg_btn);
		assertTrue(reg instanceof UserRegActivity);
		// All fields are empty, and the user name is the first thing checked.
		assertEquals("请输入用户名", clickForToast(reg, R.id.user_reg_id_regBtn));
		type(reg, R.id.user_reg_id_txt, "ann");
		type(reg, R.id.user_reg_id_pwd, "secret");
		// The repeated password differs only in the case of one letter, and that is enough to get
		// the mismatch toast.
		type(reg, R.id.user_reg_id_rpwd, "secreT");
		type(reg, R.id.user_reg_id_email, "ann@mail.example");
		assertEquals("两次密码不一致", clickForToast(reg, R.id.user_reg_id_regBtn));

		type(reg, R.id.user_reg_id_rpwd, "secret");
		assertEquals("恭喜，注册成功，请登录", clickForToast(reg, R.id.user_reg_id_regBtn));
		assertEquals(UserLoginActivity.class.getName(), lastStarted().getComponent().getClassName());
		assertNotNull(BookStoreServer.userId("ann"));

		// The name stays "ann" and only the e-mail changes, so the refusal comes from the name.
		type(reg, R.id.user_reg_id_email, "ann2@mail.example");
		assertEquals("用户名被占用，请用其他用户名", clickForToast(reg, R.id.user_reg_id_regBtn));
	}

	@Test
	public void loginSavesStateKeepsBookListAndReturnsToShop() throws Exception {
		// The account stores the 32-character MD5 of "secret", while the test types "secret" in
		// plain text. The login only succeeds if the screen sends the same hash.
		String uid = TestApp.register("ann", MD5Helper.get32MD5Str("secret"));
		BookStoreServer.recordPurchase(uid, "7757");
		CommonCache.returnType = 1; // the shop's buy link sets this before it opens the login
		Activity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		assertEquals("请输入用户名", clickForToast(login, R.id.user_login_btn));

		type(login, R.id.user_reg_login_id, "ann");
		type(login, R.id.user_reg_login_pwd, "wrong");
		assertEquals("密码错误", clickForToast(login, R.id.user_login_btn));
		// A wrong password leaves the user logged out.
		assertFalse(CommonCache.curUserInfo.getIsLogin());

		type(login, R.id.user_reg_login_pwd, "secret");
		// heldLogin is used because a login with no cached book list makes a second server call.
		assertEquals("登录成功，欢迎ann", heldLogin(() -> login.findViewById(R.id.user_login_btn).performClick()));
		assertEquals(BookStoreActivity.class.getName(), lastStarted().getComponent().getClassName());
		assertEquals(uid, CommonCache.curUserInfo.getUserId());
		Cookie cookie = new Cookie(TestApp.app(), "initUserData");
		assertTrue(cookie.getBool(UserInfo.IS_LOGIN));
		assertEquals("ann", cookie.getVal(UserInfo.U_NAME));
		assertEquals(uid, cookie.getVal(UserInfo.U_ID));
		FileTools files = new FileTools(TestApp.app());
		// The book list is written after the login returns, so the test waits for the file.
		TestApp.await(() -> files.isFileExsit("BookList"));
		// The cached list is encrypted with AESHelper.pubKey. Its "item" array holds the book
		// whose purchase was recorded above.
		String list = AESHelper.decrypt(files.readByPath(files.DirPath + "BookList"), AESHelper.pubKey);
		assertEquals("7757", new JSONObject(list).getJSONArray("item").getJSONObject(0).getString("bookinfoid"));
	}

	@Test
	public void startLogsInWithSavedLogin() throws Exception {
		String uid = TestApp.register("ann", MD5Helper.get32MD5Str("secret"));
		Cookie cookie = new Cookie(TestApp.app(), "initUserData");
		cookie.putBool(UserInfo.IS_LOGIN, true);
		cookie.putVal(UserInfo.U_NAME, "ann");
		// The saved hash no longer matches the account, so the boot screen's automatic login
		// fails. It shows the toast, opens the login screen and clears the saved flag.
		cookie.putVal(UserInfo.PWD, MD5Helper.get32MD5Str("changed elsewhere"));
		assertEquals("密码错误", startForToast(BootActivity.class));
		assertEquals(UserLoginActivity.class.getName(), lastStarted().getComponent().getClassName());
		assertFalse(cookie.getBool(UserInfo.IS_LOGIN));

		cookie.putBool(UserInfo.IS_LOGIN, true);
		cookie.putVal(UserInfo.U_NAME, "ann");
		cookie.putVal(UserInfo.PWD, MD5Helper.get32MD5Str("secret"));
		// With the matching saved hash, boot logs in and goes to MainActivity.
		assertEquals("登录成功，欢迎ann", heldLogin(() -> Robolectric.buildActivity(BootActivity.class).setup()));
		assertEquals(MainActivity.class.getName(), lastStarted().getComponent().getClassName());
		assertTrue(CommonCache.curUserInfo.getIsLogin());
		assertEquals(uid, CommonCache.curUserInfo.getUserId());
		TestApp.await(() -> new FileTools(TestApp.app()).isFileExsit("BookList"));
	}

	@Test
	public void findPasswordKnowsTheName() throws Exception {
		TestApp.register("ann", "x");
		Activity find = open(Robolectric.buildActivity(UserLoginActivity.class).setup().get(), R.id.user_forgetpwd_btn);
		assertEquals("请输入用户名", clickForToast(find, R.id.user_findpwd_btn));
		type(find, R.id.user_reg_findpwd_id, "bob");
		assertEquals("用户名输入错误!请确认后再次输入!", clickForToast(find, R.id.user_findpwd_btn));
		type(find, R.id.user_reg_findpwd_id, "ann");
		// Only the start of this toast is compared, because the full text is longer.
		assertTrue(clickForToast(find, R.id.user_findpwd_btn).startsWith("系统已经将默认密码发送到了您的邮箱中"));
		assertEquals(UserLoginActivity.class.getName(), lastStarted().getComponent().getClassName());
	}

	@Test
	public void modifyAccountChangesEmailAndChecksOldPassword() throws Exception {
		TestApp.login("ann", MD5Helper.get32MD5Str("secret"));
		Activity modify = open(center(), R.id.percenter_reg_btn);
		assertTrue(modify instanceof UserModifyIDActivity);
		// Neither check box is ticked, so there is nothing to save.
		assertEquals("请输入您要修改邮箱或者密码", clickForToast(modify, R.id.user_modify_save_btn));

		// checkBox1 turns on the e-mail change.
		modify.findViewById(R.id.checkBox1).performClick();
		type(modify, R.id.user_reg_modify_id, "bob@mail.example");
		assertEquals("修改成功", heldClickForToast(modify, R.id.user_modify_save_btn));
		assertEquals(MainActivity.class.getName(), lastStarted().getComponent().getClassName());
		// register returns null here because the server refuses the new account.
		assertNull("the e-mail now belongs to ann", TestApp.register("bob", "x"));

		// The first click unticks the e-mail change, and the second ticks the password change,
		// which needs the old password.
		modify.findViewById(R.id.checkBox1).performClick();
		modify.findViewById(R.id.checkBox2).performClick();
		type(modify, R.id.user_modify_old_pwd, "not mine");
		type(modify, R.id.user_modify_new_pwd, "newer");
		assertEquals("用户编号错误", clickForToast(modify, R.id.user_modify_save_btn));
	}

	@Test
	public void logoutRemovesBookListAndLoginState() throws Exception {
		// Sets the logged-in state directly, without going through the login screen.
		CommonCache.curUserInfo.settingOnline(TestApp.app(), "ann", "x", TestApp.register("ann", "x"), "", true);
		FileTools files = new FileTools(TestApp.app());
		// A cached list is written first so the test can show that logout deletes it.
		files.saveToSDCard("BookList", "cached");
		Activity center = center();
		assertEquals("注销 ann", ((TextView) center.findViewById(R.id.percenter_login_btn)).getText().toString());
		assertEquals("注销成功", heldClickForToast(center, R.id.percenter_login_btn));
		assertFalse(new File(files.DirPath, "BookList").exists());
		assertFalse(CommonCache.curUserInfo.getIsLogin());
		// After logout the user id goes back to "0".
		assertEquals("0", CommonCache.curUserInfo.getUserId());
		assertFalse(new Cookie(TestApp.app(), "initUserData").getBool(UserInfo.IS_LOGIN));
		assertEquals(MainActivity.class.getName(), lastStarted().getComponent().getClassName());
	}

	@Test
	public void userCentrePagesAddUidOnlyOnOwnHost() throws Exception {
		String uid = TestApp.login("ann", "x");
		Activity web = open(center(), R.id.percenter_about_us);
		WebView view = (WebView) web.findViewById(R.id.percenter_user_web);
		// On the shop's own host the page URL gets "?uid=" with the logged-in user's id.
		assertEquals("http://www.bookstore.example/app_yans/center_about.aspx?uid=" + uid, shadowOf(view).getLastLoadedUrl());
		assertEquals("关于我们", ((TextView) web.findViewById(R.id.user_web_title)).getText().toString());

		// A URL that already has a query gets "&uid=" appended; a link to another host is loaded
		// as it is.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://www.bookstore.example/app_yans/center_help.aspx?page=2");
		assertEquals("http://www.bookstore.example/app_yans/center_help.aspx?page=2&uid=" + uid, shadowOf(view).getLastLoadedUrl());
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://www.shop.example/app/01_01_android.aspx?id=5477");
		assertEquals("http://www.shop.example/app/01_01_android.aspx?id=5477", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void closedScreenIsNotKept() throws Exception {
		// Only a weak reference is kept, so the activity can be collected once it is destroyed and
		// the controller is dropped.
		ActivityController<UserLoginActivity> login = Robolectric.buildActivity(UserLoginActivity.class).setup();
		WeakReference<Activity> kept = new WeakReference<Activity>(login.get());
		login.pause().stop().destroy();
		login = null;
		// Up to 20 collections with 50 ms pauses, about one second in all. Anything that still
		// holds the activity keeps it reachable and fails the assertion.
		for (int i = 0; i < 20 && kept.get() != null; i++) {
			System.gc();
			Thread.sleep(50);
		}
		assertNull(kept.get());
	}

	static Activity center() {
		return Robolectric.buildActivity(PercenterActivity.class).setup().get();
	}

	/** Clicks the view and builds the screen it started. */
	static Activity open(Activity from, int viewId) throws Exception {
		// Empties the queue of started intents so the next call sees only the one this click
		// starts.
		lastStarted();
		from.findViewById(viewId).performClick();
		Intent next = lastStarted();
		// Builds whichever activity class the intent names, passing it the intent as its launch
		// intent.
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
	}

	/** The most recently started screen (the queue is emptied). */
	static Intent lastStarted() {
		Intent last = null;
		// Drains the queue and returns the last intent, or null if nothing was started.
		for (Intent i; (i = shadowOf(TestApp.app()).getNextStartedActivity()) != null;) {
			last = i;
		}
		return last;
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String clickForToast(Activity a, int id) throws Exception {
		// The count is taken before the click, so an older toast can't be mistaken for the answer.
		int shown = ShadowToast.shownToastCount();
		a.findViewById(id).performClick();
		return awaitToast(shown);
	}

	/** Clicks while the server holds its answers: the call waits off the main thread; the toast comes after release. */
	static String heldClickForToast(Activity a, int id) throws Exception {
		int shown = ShadowToast.shownToastCount();
		// The server holds back its answers, so the click's call runs off the main thread and
		// can't return yet.
		BookStoreServer.hold();
		a.findViewById(id).performClick();
		TestApp.await(() -> BookStoreServer.waiting() > 0);
		// Released only once a call is seen waiting; before that there would be nothing to
		// release.
		BookStoreServer.release();
		return awaitToast(shown);
	}

	/** A login whose book list is not cached: its toast shows while the list's call still waits off the main thread. */
	static String heldLogin(Runnable start) throws Exception {
		// Two calls are held in turn: the login itself and then the book-list request it starts.
		int shown = ShadowToast.shownToastCount();
		BookStoreServer.hold();
		start.run();
		TestApp.await(() -> BookStoreServer.waiting() > 0);
		BookStoreServer.release();
		// The hold is set again before the toast is read, so the book-list call is still waiting
		// while the toast shows.
		BookStoreServer.hold();
		String toast = awaitToast(shown);
		TestApp.await(() -> BookStoreServer.waiting() > 0);
		BookStoreServer.release();
		return toast;
	}

	static String startForToast(Class<? extends Activity> c) throws Exception {
		int shown = ShadowToast.shownToastCount();
		Robolectric.buildActivity(c).setup();
		return awaitToast(shown);
	}

	/** Waits (at most 10 s) for a toast after the given count, running the main looper meanwhile. */
	static String awaitToast(int shown) throws Exception {
		// Loops while no newer toast is counted. Each turn sleeps 20 ms and idles the main looper,
		// and the assertion fails once 10000 ms have passed.
		for (long end = System.currentTimeMillis() + 10000; ShadowToast.shownToastCount() <= shown;) {
			assertTrue("no toast", System.currentTimeMillis() < end);
			Thread.sleep(20);
			TestApp.idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}
}
