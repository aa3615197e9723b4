// Stand-in for the reading engine's crash handler: logs the crash and hands it on to the handler it replaced.
package org.geometerplus.zlibrary.ui.android.library;

import android.content.Context;
import android.util.Log;

public final class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Context myContext;
	private final Thread.UncaughtExceptionHandler myPrevious;

	public UncaughtExceptionHandler(Context context) {
		myContext = context;
		myPrevious = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread thread, Throwable exception) {
		Log.e("xxx", "uncaught exception in " + myContext.getPackageName() + ", thread " + thread.getName(), exception);
		if (myPrevious != null) {
			myPrevious.uncaughtException(thread, exception);
		}
	}
}
