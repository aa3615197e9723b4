// Stand-in for the reading engine's UI helper: runs a task under a progress dialog.
package org.geometerplus.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

public final class UIUtil {
	// the task runs on the calling thread; afterwards the lists of the calling screen show the new data
	public static void wait(String key, Runnable action, Context context) {
		ProgressDialog dialog = ProgressDialog.show(context, null, key, true, false);
		try {
			action.run();
		} finally {
			dialog.dismiss();
		}
		if (context instanceof Activity) {
			refreshLists(((Activity) context).getWindow().getDecorView());
		}
	}

	private static void refreshLists(View view) {
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() instanceof BaseAdapter) {
			((BaseAdapter) ((AdapterView<?>) view).getAdapter()).notifyDataSetChanged();
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
				refreshLists(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
