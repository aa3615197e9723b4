// Stand-in for the reading engine's Android host: the reader window whose brightness it sets.
package org.geometerplus.zlibrary.ui.android.library;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

public final class ZLAndroidLibrary {
	private static ZLAndroidLibrary ourInstance;

	public static ZLAndroidLibrary Instance() {
		if (ourInstance == null) {
			ourInstance = new ZLAndroidLibrary();
		}
		return ourInstance;
	}

	private Activity myActivity;

	public void setActivity(Activity activity) {
		myActivity = activity;
	}

	// 0..100; while the window follows the system, the system's brightness
	public int getScreenBrightness() {
		float level = myActivity.getWindow().getAttributes().screenBrightness;
		if (level < 0) {
			return Settings.System.getInt(myActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) * 100 / 255;
		}
		return Math.round(level * 100);
	}

	public void setScreenBrightness(int percent) {
		percent = Math.max(0, Math.min(100, percent));
		WindowManager.LayoutParams attrs = myActivity.getWindow().getAttributes();
		attrs.screenBrightness = percent / 100f;
		myActivity.getWindow().setAttributes(attrs);
	}
}
