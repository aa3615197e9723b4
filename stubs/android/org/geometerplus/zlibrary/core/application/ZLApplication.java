// Stand-in for the reading engine's application core: the running reader, its actions, page widget and popups.
package org.geometerplus.zlibrary.core.application;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.geometerplus.zlibrary.core.view.ZLViewWidget;

public abstract class ZLApplication {
	private static ZLApplication ourInstance;

	public static ZLApplication Instance() {
		return ourInstance;
	}

	private final Map<String, Runnable> myActions = new HashMap<String, Runnable>();
	private final Map<String, PopupPanel> myPopups = new LinkedHashMap<String, PopupPanel>();
	private PopupPanel myActivePopup;
	private ZLViewWidget myViewWidget;

	protected ZLApplication() {
		ourInstance = this;
	}

	protected final void addAction(String actionId, Runnable action) {
		myActions.put(actionId, action);
	}

	public final void doAction(String actionId) {
		Runnable action = myActions.get(actionId);
		if (action != null) {
			// The action runs with no enabled check here, unlike FBReader's actions, which check
			// before running.
			action.run();
		}
	}

	public final ZLViewWidget getViewWidget() {
		return myViewWidget;
	}

	public final void setViewWidget(ZLViewWidget widget) {
		myViewWidget = widget;
	}

	public final PopupPanel getPopupById(String id) {
		return myPopups.get(id);
	}

	public final Collection<PopupPanel> popupPanels() {
		return new ArrayList<PopupPanel>(myPopups.values());
	}

	public final void showPopup(String id) {
		hideActivePopup();
		myActivePopup = myPopups.get(id);
		if (myActivePopup != null) {
			myActivePopup.show_();
		}
	}

	public final void hideActivePopup() {
		if (myActivePopup != null) {
			myActivePopup.hide_();
			myActivePopup = null;
		}
	}

	// called by the page widget after it has drawn the page
	public final void onRepaintFinished() {
		if (myActivePopup != null) {
			myActivePopup.update();
		}
	}

	public static abstract class PopupPanel {
		protected PopupPanel(ZLApplication application) {
			application.myPopups.put(getId(), this);
		}

		public abstract String getId();

		protected abstract void update();

		protected abstract void show_();

		protected abstract void hide_();
	}
}
