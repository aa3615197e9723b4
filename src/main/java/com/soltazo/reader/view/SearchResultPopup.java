/*
 * Provides a panel inside the FBReader activity that lists the current text model's marks, each
 * with the saved search pattern highlighted in red. runNavigation shows the panel through
 * Application.showPopup when its window has not been built yet or is hidden. createControlPanel
 * builds that window, fills it from the n_booksearch layout and attaches the list adapter. Tapping
 * a row hides the panel and moves the text view to the mark, while the close button only hides it.
 * Pattern and marks come from the shared FBReaderApp.
 */
package com.soltazo.reader.view;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltazo.android.main.R;

import java.text.SimpleDateFormat;
import java.util.List;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.PopupPanel;
import org.geometerplus.android.fbreader.PopupWindow;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.text.model.ZLTextMark;

public class SearchResultPopup extends PopupPanel {
	public static final String ID = "SearchResultPopup";

	private View booksearchView = null;
	private View bookListView = null;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public SearchResultPopup(FBReaderApp fbReader) {
		super(fbReader);
	}
	
	@Override
	public String getId() {
		return ID;
	}

	/**
	 * myWindow is null until createControlPanel has run; initPosition is called so the position is
	 * set before the panel is shown.
	 */
	public void runNavigation() {
		if (myWindow == null || myWindow.getVisibility() == View.GONE) {
			initPosition();
			Application.showPopup(ID);
		} 
	}
	
	@Override
	protected void update() {}
	
	private volatile boolean myIsInProgress;
	@Override
	public void createControlPanel(FBReader activity, RelativeLayout root) {

		// Full width and content height, pinned to the top with 60-pixel margins above and below.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		p.topMargin = 60;
		p.bottomMargin = 60;
		myWindow = new PopupWindow(activity, root, true,R.layout.control_panel_full, p);

		// Inflated with the window as parent for its layout params but not attached; addView below
		// attaches it.
		booksearchView = activity.getLayoutInflater().inflate(R.layout.n_booksearch, myWindow,false);
		
		bookListView=booksearchView.findViewById(R.id.nsearch_view);
		final FBReaderApp fbReaderApp = (FBReaderApp)FBReaderApp.Instance();
		// No adapter is set when no model is loaded.
		if(fbReaderApp.getTextView().getModel()!=null){
			new SearchAdapter((ListView)bookListView, fbReaderApp.getTextView().getModel().getMarks());
		}
		
		myWindow.addView(booksearchView);
		
		ImageButton imageButton = (ImageButton)booksearchView.findViewById(R.id.search_close_btn);
		imageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide_();
			}
		});
		
	}
	/**
	 * Binds itself to the list on construction as adapter, click listener and context-menu
	 * listener, and serves marks by list index.
	 */
	private final class SearchAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {
		private List<ZLTextMark> myBookmarks;

		SearchAdapter(ListView listView, List<ZLTextMark> bookmarks) {
			myBookmarks = bookmarks;
			listView.setAdapter(this);
			listView.setOnItemClickListener(this);
			listView.setOnCreateContextMenuListener(this);
		}

		public void onCreateContextMenu(final ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
			int position = ((AdapterView.AdapterContextMenuInfo)contextMenuInfo).position;
			if (getItem(position) != null)
				menu.setHeaderTitle(getItem(position).getDispString());
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView != null)
				view = convertView;
			else
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_item, parent, false);

			TextView textview=(TextView) view.findViewById(R.id.bookmark_item_text);
			TextView bookTitleView = (TextView) view.findViewById(R.id.bookmark_item_booktitle);
			ZLTextMark mark = getItem(position);
			if (mark != null) {
				FBReaderApp fbReader = (FBReaderApp)FBReaderApp.Instance();
				String keyword=fbReader.TextSearchPatternOption.getValue();
				
				SpannableString ss =new SpannableString(mark.getDispString());
				
				// Highlighting is skipped when the row text or the saved pattern is empty.
				if(mark.getDispString()!=null&&mark.getDispString().length()>0&&keyword.length()>0){
				
					// 高亮显示所有关键字
					String tmpString=mark.getDispString();
					int interSize=0;
					// tmpString holds the unsearched tail and interSize its offset in the full
					// text; keyword "aa" in "aaaa" marks 0 to 2 and then 2 to 4, since the search
					// restarts after each hit.
					while(tmpString.indexOf(keyword)>=0 && 
							( tmpString.indexOf(keyword)+interSize+keyword.length() <= mark.getDispString().length()  ) ){
						ss.setSpan(new ForegroundColorSpan(Color.RED), 
								tmpString.indexOf(keyword) + interSize, 
								tmpString.indexOf(keyword)+interSize+keyword.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						tmpString = tmpString.substring(tmpString.indexOf(keyword)+keyword.length(),tmpString.length());
						interSize = (mark.getDispString().length()-tmpString.length());
					}
					
				}
				textview.setText(ss);
				bookTitleView.setVisibility(View.VISIBLE);
			}
			
			return view;
		}

		public final boolean areAllItemsEnabled() {
			return true;
		}

		public final boolean isEnabled(int position) {
			return true;
		}

		public final long getItemId(int position) {
			return position;
		}
		
		public final ZLTextMark getItem(int position) {
			// A negative position returns null, which the callers' null checks cover.
			return (position >= 0) ? myBookmarks.get(position) : null;
		}

		public final int getCount() {
			return myBookmarks.size();
		}
		
		public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final ZLTextMark mark = getItem(position);
			if (mark != null) {
				final FBReaderApp fbReader = (FBReaderApp)FBReaderApp.Instance();
				// The panel is hidden first, then the shared text view moves to the mark.
				hide_();
				fbReader.getTextView().gotoMark(mark);
			}
		}
	}
}
