/*
 * Shows a search screen over the open book: a text box and a list of the text marks held by the
 * shared FBReaderApp's current text model. Pressing Enter stores the box text in
 * TextSearchPatternOption, runs the text view's search through UIUtil.wait and tells the list
 * adapter to redraw. Each row highlights every occurrence of the stored pattern in red, and
 * tapping one starts the FBReader activity and moves the text view to that mark. Both the key
 * handler and the adapter read their state from the FBReaderApp singleton.
 */
package com.soltazo.reader.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soltazo.android.main.R;

import java.text.SimpleDateFormat;
import java.util.List;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.text.model.ZLTextMark;

public class SearchActivity extends Activity {
	private View bookListView = null;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private EditText teditBox=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_search_view);
		bookListView=findViewById(R.id.tsearch_view);
		FBReaderApp fbReaderApp = (FBReaderApp)FBReaderApp.Instance();
		// With no model loaded no adapter is attached, so the list stays empty.
		if(fbReaderApp.getTextView().getModel()!=null){
		   new SearchAdapter((ListView)bookListView, fbReaderApp.getTextView().getModel().getMarks());
		}
		Button imageButton = (Button)findViewById(R.id.tsearch_cancel);
		imageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toMain();
			}
		});

		teditBox=(EditText)findViewById(R.id.tedit_box);
		teditBox.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean rslt = false;
				// Only Enter is consumed; every other key, Back included, returns false so normal
				// handling goes on.
				if (keyCode == KeyEvent.KEYCODE_ENTER) { // enter
					final Runnable runnable = new Runnable(){
						public void run(){
							String patternString = teditBox.getText().toString();
							FBReaderApp fbReader = (FBReaderApp)FBReaderApp.Instance();
							// The pattern is saved before searching so that getView can read it
							// back to highlight rows.
							fbReader.TextSearchPatternOption.setValue(patternString);
							fbReader.getTextView().search(patternString,true,false,false,false);
						}	
					};
					
					// The adapter keeps the list reference it was given, so notifying it makes
					// rows re-read that list and the saved pattern.
					UIUtil.wait("search",runnable,SearchActivity.this);
					((BaseAdapter) ((ListView) bookListView).getAdapter()).notifyDataSetChanged();
					rslt=true;
				}
				else if(keyCode==KeyEvent.KEYCODE_BACK){
					teditBox.setText(teditBox.getText());
				}
				return rslt;
		    }
		});
	}

	public boolean onKeyUpRefletor(final int keyCode, final KeyEvent event) {
		return false;
	}

	/**
	 * Starts FBReader without finishing this activity, so this screen stays on the back stack.
	 */
	public void toMain() {
		Intent it = new Intent();
		it.setClass(this, FBReader.class);
		startActivity(it);
	}

	/**
	 * Binds itself to the list on construction as adapter, click listener and context-menu
	 * listener; positions are indexes into the mark list.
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
			// The long-pressed mark's display string becomes the menu header.
			if (getItem(position) != null)
				menu.setHeaderTitle(getItem(position).getDispString());
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Reuses the recycled row when the list supplies one, else inflates bookmark_item.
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
				// A bound row writes the stored keyword into the search box while the box is empty.
				if(teditBox.length()==0)
					teditBox.setText(keyword);
				
				SpannableString ss =new SpannableString(mark.getDispString());
				
				// Highlighting is skipped when the row text or the pattern is empty.
				if(mark.getDispString()!=null&&mark.getDispString().length()>0&&keyword.length()>0){
				
					// 高亮显示所有关键字
					String tmpString=mark.getDispString();
					int interSize=0;
					// tmpString is the unsearched tail and interSize that tail's offset in the
					// full text, so each hit is shifted back to full-text positions. Trace text
					// "abcab", keyword "ab": span 0 to 2, tail "cab" at offset 2, span 3 to 5,
					// tail "" and the loop ends. Hits never overlap.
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
			// A negative position gives null; a position past the end throws from the list.
			return (position >= 0) ? myBookmarks.get(position) : null;
		}

		public final int getCount() {
			return myBookmarks.size();
		}
		
		public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final ZLTextMark mark = getItem(position);
			if (mark != null) {
				final FBReaderApp fbReader = (FBReaderApp)FBReaderApp.Instance();
				// The activity switch is started first, then the shared text view is moved to the
				// mark.
				toMain();
				fbReader.getTextView().gotoMark(mark);
			}
		}
	}
}
