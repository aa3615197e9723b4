/*
 * Robolectric test that Alert.showImgBox opens a sized popup showing the very Bitmap it was given,
 * and that a tap on its content closes it.
 */
package com.soltazo.android.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.PopupWindow;

import org.geometerplus.android.util.Alert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {

	@Test
	public void imgBoxShowsBitmapAndTapCloses() {
		// A bare Activity is enough for showImgBox to host the popup.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Bitmap bitmap = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);

		Alert.showImgBox(activity, bitmap);
		// The popup is found through the application shadow, because showImgBox does not return
		// it.
		PopupWindow popup = shadowOf(TestApp.app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertTrue(popup.getWidth() != 0 && popup.getHeight() != 0);
		ImageView image = (ImageView) popup.getContentView().findViewById(R.id.img_popup);
		// The drawable wraps the same bitmap instance, not a copy.
		assertSame(bitmap, ((BitmapDrawable) image.getDrawable()).getBitmap());

		popup.getContentView().performClick();
		assertFalse(popup.isShowing());
	}
}
