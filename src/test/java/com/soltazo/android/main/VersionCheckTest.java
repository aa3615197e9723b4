/*
 * Runs the app's version check under Robolectric against BookStoreServer: each test sets the
 * server's newest version, opens the shelf or the user centre, waits for the update dialog and
 * clicks its buttons. Waiting polls with short sleeps and runs the main looper between checks, so
 * work posted back to the main thread (toasts, dialogs) actually happens. Before each test, setUp
 * resets the server and the app's static state, so the dialog counts used below start from this
 * test's own dialogs.
 */
package com.soltazo.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.soltazo.android.server.BookStoreServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The version check at shelf start and in the user centre, the update dialog and the APK's signature check. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

	@Before
	public void setUp() {
		TestApp.reset();
	}

	/** Waits up to 10 s for work on other threads, running the main looper between checks. */
	static boolean await(BooleanSupplier done) throws InterruptedException {
		// The default of 100 tenths is 100 × 100 ms, about 10 s.
		return await(done, 100);
	}

	static boolean await(BooleanSupplier done, int tenths) throws InterruptedException {
		// The condition is checked before each sleep, so one that already holds returns at once,
		// and tenths of 0 only reports the current value.
		for (int i = 0; i < tenths && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			TestApp.idle();
		}
		// Returns the last check instead of throwing, so a caller can also assert that something
		// did not happen, as the declined-update test does with 20 tenths (about 2 s).
		return done.getAsBoolean();
	}

	/**
	 * shownBefore is how many dialogs had been shown before the action; the newest dialog shown is
	 * returned.
	 */
	static Dialog awaitDialog(int shownBefore) throws InterruptedException {
		assertTrue(await(() -> ShadowDialog.getShownDialogs().size() > shownBefore));
		return ShadowDialog.getLatestDialog();
	}

	/** 确定: the APK is fetched; one not signed like the app is deleted and never handed to the installer. */
	static void acceptAndExpectUnsignedApkRefused(Dialog dialog) throws Exception {
		// Empties the queue of started intents, so the loop at the end sees only intents started
		// by this click.
		while (shadowOf(TestApp.app()).getNextStartedActivity() != null) {
		}
		int shown = ShadowToast.shownToastCount();
		dialog.findViewById(R.id.bt_dialog_yes_version).performClick();
		assertEquals("下载新版本失败", AccountTest.awaitToast(shown));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "book/bbbvip_2.0.apk").exists());
		// An ACTION_VIEW intent would hand the APK to the installer; none may appear.
		for (Intent started; (started = shadowOf(TestApp.app()).getNextStartedActivity()) != null;) {
			assertNotEquals(Intent.ACTION_VIEW, started.getAction());
		}
	}

	@Test
	public void shelfStartOffersNewVersionAndRefusesUnsignedApk() throws Exception {
		// With the server's default version, the user centre only shows a v1.0 toast and no dialog
		// (see the last test). A newest version of 2.0 brings up the dialog.
		BookStoreServer.setNewestVersion("2.0");
		TestApp.startShelf();
		Dialog dialog = awaitDialog(0);
		assertEquals("最新版本为v2.0", ((TextView) dialog.findViewById(R.id.tv_dialog_msg)).getText().toString());
		acceptAndExpectUnsignedApkRefused(dialog);
	}

	@Test
	public void declinedUpdateIsNotOfferedAgainOnNextShelfStart() throws Exception {
		BookStoreServer.setNewestVersion("2.0");
		TestApp.startShelf();
		Dialog dialog = awaitDialog(0);
		dialog.findViewById(R.id.bt_dialog_no_version).performClick();
		assertFalse(dialog.isShowing());

		// The app state is not reset before this second start, so the decline has to carry over
		// from the first start.
		TestApp.startShelf();
		assertFalse(await(() -> ShadowDialog.getShownDialogs().size() > 1, 20));
	}

	@Test
	public void userCentreShowsServerMessageOrOffersNewVersion() throws Exception {
		MainActivity shelf = TestApp.startShelf();
		// Empties the queue of started intents, so the next one taken is the intent opened by the
		// user-centre button.
		while (shadowOf(TestApp.app()).getNextStartedActivity() != null) {
		}
		shelf.findViewById(R.id.menu_top_percenter).performClick();
		PercenterActivity centre = Robolectric.buildActivity(PercenterActivity.class,
				shadowOf(TestApp.app()).getNextStartedActivity()).setup().get();
		assertEquals("最新版本为v1.0", AccountTest.clickForToast(centre, R.id.bt_version));
		assertEquals(0, ShadowDialog.getShownDialogs().size());

		BookStoreServer.setNewestVersion("2.0");
		// hold keeps requests at the server until release. Waiting until one arrives shows that
		// the click has sent its check before the dialog wait begins.
		BookStoreServer.hold();
		centre.findViewById(R.id.bt_version).performClick();
		TestApp.await(() -> BookStoreServer.waiting() > 0);
		BookStoreServer.release();
		// 0 is correct here because the v1.0 check showed no dialog.
		Dialog dialog = awaitDialog(0);
		assertEquals("最新版本为v2.0", ((TextView) dialog.findViewById(R.id.tv_dialog_msg)).getText().toString());

		BookStoreServer.setUnavailable(true); // the APK download fails
		int shown = ShadowToast.shownToastCount();
		dialog.findViewById(R.id.bt_dialog_yes_version).performClick();
		assertEquals("下载新版本失败", AccountTest.awaitToast(shown));
		// The flag is cleared so that the second click's download succeeds and reaches the
		// signature check. The same dialog is clicked again, so its button still works after a
		// failed download.
		BookStoreServer.setUnavailable(false);
		acceptAndExpectUnsignedApkRefused(dialog);
	}
}
