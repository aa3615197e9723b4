// Stand-in for the reading engine's reader popup: a panel shown in FBReader's root layout.
package org.geometerplus.android.fbreader;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;

public abstract class PopupPanel extends ZLApplication.PopupPanel {
	// the position when the popup was opened (initPosition)
	public ZLTextWordCursor StartPosition;
	protected volatile PopupWindow myWindow;
	protected final FBReaderApp Application;

	protected PopupPanel(FBReaderApp application) {
		super(application);
		Application = application;
	}

	protected final FBReaderApp getReader() {
		return Application;
	}

	public abstract void createControlPanel(FBReader activity, RelativeLayout root);

	@Override
	protected void show_() {
		if (myWindow != null) {
			myWindow.show();
		}
	}

	@Override
	protected void hide_() {
		if (myWindow != null) {
			myWindow.hide();
		}
	}

	public final void initPosition() {
		if (StartPosition == null) {
			StartPosition = getReader().getTextView().getStartCursor();
		}
	}

	public final void storePosition() {
		getReader().storePosition();
	}

	// the reader drops the panel before it builds it again for its window
	final void removeWindow() {
		if (myWindow != null) {
			if (myWindow.getParent() != null) {
				((ViewGroup) myWindow.getParent()).removeView(myWindow);
			}
			myWindow = null;
		}
	}
}
