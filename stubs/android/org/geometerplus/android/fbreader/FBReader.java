// Stand-in for the reading engine's reader activity: opens the book it is given and shows the page as plain text.
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltazo.android.cache.CommonCache;
import com.soltazo.android.main.R;
import com.soltazo.android.main.ToBuyActivity;
import com.soltazo.reader.common.ScrawlView;
import com.soltazo.reader.util.BookConfigPopup;
import com.soltazo.reader.view.SearchActivity;
import com.soltazo.reader.view.SearchResultPopup;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.util.ZLColor;
import org.geometerplus.zlibrary.core.view.ZLViewWidget;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidLibrary;

public final class FBReader extends Activity implements ZLViewWidget {
	// the shop id of the open book, kept for readers started without extras
	private static String ourServerBookId;

	private FBReaderApp myFBReaderApp;
	private RelativeLayout myRootView;
	private TextView myMainView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		myFBReaderApp = (FBReaderApp) FBReaderApp.Instance();
		if (myFBReaderApp == null) {
			myFBReaderApp = new FBReaderApp();
		}
		if (myFBReaderApp.getPopupById(BookConfigPopup.ID) == null) {
			new BookConfigPopup(myFBReaderApp);
		}
		if (myFBReaderApp.getPopupById(SearchResultPopup.ID) == null) {
			new SearchResultPopup(myFBReaderApp);
		}
		ZLAndroidLibrary.Instance().setActivity(this);
		myFBReaderApp.setViewWidget(this);

		myRootView = (RelativeLayout) findViewById(R.id.root_view);
		myMainView = (TextView) findViewById(R.id.main_view);

		findViewById(R.id.menu_3_config).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((BookConfigPopup) myFBReaderApp.getPopupById(BookConfigPopup.ID)).runNavigation();
			}
		});
		findViewById(R.id.menu_5_search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(FBReader.this, SearchActivity.class));
			}
		});
		findViewById(R.id.menu_1_fun).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(FBReader.this, ScrawlView.class);
				intent.putExtra("imgElement", pageBitmap());
				startActivity(intent);
			}
		});
		View buy = findViewById(R.id.menu_7_buy);
		// only a trial copy offers the full book
		buy.setVisibility(CommonCache.isEndBook ? View.GONE : View.VISIBLE);
		buy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(FBReader.this, ToBuyActivity.class);
				intent.putExtra("ServerBookId", ourServerBookId);
				startActivity(intent);
			}
		});

		openBook(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		openBook(intent);
	}

	private void openBook(Intent intent) {
		String path = intent.getStringExtra("BookPath");
		if (path == null) {
			return;
		}
		ourServerBookId = intent.getStringExtra("ServerBookId");
		if (!myFBReaderApp.openBook(path, intent.getStringExtra("location"))) {
			Toast.makeText(this, "无法打开 " + path, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ZLAndroidLibrary.Instance().setActivity(this);
		myFBReaderApp.setViewWidget(this);
		// the panels are built again here: marks and sizes may have changed on another screen
		myFBReaderApp.hideActivePopup();
		for (ZLApplication.PopupPanel p : myFBReaderApp.popupPanels()) {
			PopupPanel panel = (PopupPanel) p;
			panel.removeWindow();
			panel.createControlPanel(this, myRootView);
		}
		repaint();
	}

	@Override
	protected void onPause() {
		myFBReaderApp.storePosition();
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			((SearchResultPopup) myFBReaderApp.getPopupById(SearchResultPopup.ID)).runNavigation();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private Bitmap pageBitmap() {
		int width = myMainView.getWidth();
		int height = myMainView.getHeight();
		if (width <= 0 || height <= 0) {
			width = getResources().getDisplayMetrics().widthPixels;
			height = getResources().getDisplayMetrics().heightPixels;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		myMainView.draw(new Canvas(bitmap));
		return bitmap;
	}

	public void reset() {
		myFBReaderApp.clearTextCaches();
	}

	public void repaint() {
		boolean day = "defaultLight".equals(myFBReaderApp.getColorProfileName());
		ZLColor text = com.soltazo.reader.cache.CommonCache.getColor(day ? "#000000" : "#B4B4B4");
		ZLColor background = com.soltazo.reader.cache.CommonCache.getColor(day ? "#FFFFFF" : "#000000");
		myMainView.setTextColor(0xFF000000 | text.intValue());
		myMainView.setBackgroundColor(0xFF000000 | background.intValue());
		myMainView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.getValue());
		// Here the page goes into a TextView as plain text, while FBReader lays out and draws its
		// pages on its own view.
		myMainView.setText(myFBReaderApp.getTextView().getPageText());
		myFBReaderApp.onRepaintFinished();
	}
}
