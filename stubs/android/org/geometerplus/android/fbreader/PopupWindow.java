// Stand-in for the reading engine's popup view: a panel placed in the reader's root layout, hidden until shown.
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public final class PopupWindow extends FrameLayout {
	public static enum Location {
		top
	}

	private final Activity myActivity;

	public PopupWindow(Activity activity, RelativeLayout root, Location location, boolean fillWidth) {
		super(activity);
		myActivity = activity;
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				fillWidth ? RelativeLayout.LayoutParams.MATCH_PARENT : RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		setVisibility(View.GONE);
		root.addView(this, p);
	}

	// layoutId is the panel's frame, drawn under what the popup adds
	public PopupWindow(Activity activity, RelativeLayout root, boolean fillWidth, int layoutId, RelativeLayout.LayoutParams p) {
		super(activity);
		myActivity = activity;
		if (fillWidth) {
			p.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		}
		LayoutInflater.from(activity).inflate(layoutId, this, true);
		setVisibility(View.GONE);
		root.addView(this, p);
	}

	public Activity getActivity() {
		return myActivity;
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
