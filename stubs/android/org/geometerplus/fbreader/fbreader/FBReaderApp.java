// Stand-in for the reading engine's reader application: the open book, its text view, colour profile and search option.
package org.geometerplus.fbreader.fbreader;

import android.content.Context;
import android.app.ActivityThread;
import android.content.SharedPreferences;
import android.util.Log;

import org.geometerplus.fbreader.formats.oeb.OEBBookReader;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.options.ZLStringOption;
import org.geometerplus.zlibrary.core.view.ZLViewWidget;
import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.geometerplus.zlibrary.text.view.ZLTextView;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;

public final class FBReaderApp extends ZLApplication {
	public final ZLStringOption TextSearchPatternOption = new ZLStringOption("");

	private final ZLTextView myTextView = new ZLTextView();
	private String myColorProfileName = "defaultLight";
	private String myBookPath;

	public FBReaderApp() {
		addAction("night", new ColorProfileAction("defaultDark"));
		addAction("day", new ColorProfileAction("defaultLight"));
	}

	public ZLTextView getTextView() {
		return myTextView;
	}

	public String getColorProfileName() {
		return myColorProfileName;
	}

	public void clearTextCaches() {
		myTextView.clearCaches();
	}

	// opens the book at location (a paragraph index) or, when none is given, where it was last left
	public boolean openBook(String path, String location) {
		ZLFile file = ZLFile.createFileByPath(path);
		if (file == null || !file.exists()) {
			return false;
		}
		ZLTextModel model = new ZLTextModel();
		try {
			// Only the EPUB reader is tried here, while FBReader chooses a format plugin by the
			// file's type.
			OEBBookReader.readBook(file, model);
		} catch (Exception e) {
			Log.e("xxx", "cannot open " + path, e);
			return false;
		}
		myBookPath = path;
		myTextView.setModel(model);
		int paragraph = positions().getInt(path, 0);
		if (location != null && location.matches("\\d+")) {
			paragraph = Integer.parseInt(location);
		}
		myTextView.gotoPosition(new ZLTextWordCursor(paragraph));
		return true;
	}

	// keeps the current position of the open book for the next time it is opened
	public void storePosition() {
		if (myBookPath != null) {
			// Positions are kept by path in app preferences here, while FBReader keeps them in its
			// book database.
			positions().edit().putInt(myBookPath, myTextView.getStartCursor().getParagraphIndex()).commit();
		}
	}

	private static SharedPreferences positions() {
		return ActivityThread.currentApplication().getSharedPreferences("reader_positions", Context.MODE_PRIVATE);
	}

	private final class ColorProfileAction implements Runnable {
		private final String myName;

		ColorProfileAction(String name) {
			myName = name;
		}

		public void run() {
			myColorProfileName = myName;
			ZLViewWidget widget = getViewWidget();
			if (widget != null) {
				widget.reset();
				widget.repaint();
			}
		}
	}
}
