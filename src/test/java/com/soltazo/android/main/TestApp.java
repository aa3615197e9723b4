package com.soltazo.android.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.soltazo.android.cache.CommonCache;
import com.soltazo.android.cache.URLConfig;
import com.soltazo.android.entity.UserInfo;
import com.soltazo.android.server.BookStoreServer;
import com.soltazo.android.utils.AESHelper;
import com.soltazo.android.utils.CustomerHttpClient;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.geometerplus.android.fbreader.library_yanshang.SQLiteBooksDatabase;
import org.geometerplus.fbreader.library.Book;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: the host's part (server, bound service, main looper) and a clean app state per test. */
public final class TestApp {

	/**
	 * Only static helpers; never instantiated.
	 */
	private TestApp() {
	}

	/** Starts the server stand-in with empty state and resets the app's static state. */
	public static void reset() {
		BookStoreServer.start();
		BookStoreServer.reset();
		// Static fields can keep values from an earlier test, so each one the app reads is set
		// back here.
		CommonCache.curUserInfo = new UserInfo();
		CommonCache.allBooks = new ArrayList<Book>();
		CommonCache.selectBooks = new ArrayList<Book>();
		CommonCache.toBeDoneBook = new Book();
		CommonCache.choosedBook = new Book();
		CommonCache.curDownloadBook = new Book();
		CommonCache.isDownloadRunning = false;
		CommonCache.isEndBook = false;
		CommonCache.isCated = false;
		CommonCache.returnType = 0;
		CommonCache.bookStoreUrl = null;
		CommonCache.bookDetailUrl = null;
		CommonCache.bookStoreTab = "";
		MainActivity.isSearchDisplay = false;
		App.getInstance().setIfUpdate(true);
		// A loader left initialised by an earlier test would keep that test's configuration, so it
		// is destroyed and can be initialised again.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		// Created only for its side effect; the object is not kept.
		new SQLiteBooksDatabase(app(), "READER");
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs what the main looper has queued. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits (at most 10 s) until done holds, running the main looper meanwhile. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// Checks before the first sleep, so it returns at once when done already holds. Polls
		// every 20 ms; after 10000 ms it fails the test instead of returning.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean();) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
			idle();
		}
	}

	/** Plays the host: creates DownLoadService and hands its binder to whoever binds it. */
	public static DownLoadService bindDownLoadService() {
		// Each call creates a fresh service and registers its binder in place of any earlier one.
		DownLoadService service = Robolectric.buildService(DownLoadService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), DownLoadService.class), service.onBind(null));
		return service;
	}

	/** Opens the shelf as BootActivity does (first run installs the bundled books). */
	public static MainActivity startShelf() {
		return startShelf(new Intent(app(), MainActivity.class));
	}

	public static MainActivity startShelf(Intent intent) {
		// The binder must be registered before setup, which creates and starts the activity.
		bindDownLoadService();
		MainActivity shelf = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Runs what setup left queued on the main looper.
		idle();
		return shelf;
	}

	/** Registers a user on the server the way UserRegActivity does (pwd as the screen sends it, its MD5); returns the user's id. */
	public static String register(String name, String pwd) throws Exception {
		JSONObject params = new JSONObject();
		params.put("uname", name);
		params.put("pwd", pwd);
		params.put("email", name + "@mail.example");
		CustomerHttpClient.get(URLConfig.user_reg_url + "?client=android&param="
				+ AESHelper.encrypt(params.toString(), AESHelper.pubKey));
		return BookStoreServer.userId(name);
	}

	/** Registers and logs the user in, as a successful login leaves the app. */
	public static String login(String name, String pwd) throws Exception {
		// Registration comes first so settingOnline gets the server's id.
		String uid = register(name, pwd);
		CommonCache.curUserInfo.settingOnline(app(), name, pwd, uid, "", false);
		return uid;
	}
}
