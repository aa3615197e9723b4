package com.soltazo.android.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.soltazo.android.cache.CommonCache;
import com.soltazo.android.server.BookStoreServer;

import org.geometerplus.fbreader.library.Book;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way a user does: the shop's server stand-in, then BootActivity, whose timer
 * hands over to the shelf. Robolectric is the host; this class plays only the host's part.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		BookStoreServer.start();
		Application application = RuntimeEnvironment.getApplication();
		// The host creates the bound download service that MainActivity binds.
		DownLoadService service = Robolectric.buildService(DownLoadService.class).create().get();
		// Registered before any activity is set up, so MainActivity's bind receives this binder.
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, DownLoadService.class), service.onBind(null));

		BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
		System.out.println("showing: " + boot.getClass().getSimpleName());
		// The boot timer fires after 5 seconds.
		Thread.sleep(5500);
		// Runs what reached the main looper during the sleep, including the handover to the shelf.
		shadowOf(Looper.getMainLooper()).idle();
		// The intent BootActivity started; null if no activity was started yet.
		Intent next = shadowOf(application).getNextStartedActivity();
		Activity shown = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		System.out.println("showing: " + shown.getClass().getSimpleName());
		for (Book book : CommonCache.allBooks) {
			System.out.println("on the shelf: " + book.getBookname());
		}
	}
}
