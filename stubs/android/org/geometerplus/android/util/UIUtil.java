// Stand-in for the reading engine's UI helper: runs a task under a progress dialog.
package org.geometerplus.android.util;

import android.app.ProgressDialog;
import android.content.Context;

public final class UIUtil {
	// the task runs on the calling thread while the dialog shows
	public static void wait(String key, Runnable action, Context context) {
		// The key itself is shown as the message text here, unlike the reading engine, which looks
		// the key up among its resources.
		ProgressDialog dialog = ProgressDialog.show(context, null, key, true, false);
		try {
			action.run();
		} finally {
			dialog.dismiss();
		}
	}
}
