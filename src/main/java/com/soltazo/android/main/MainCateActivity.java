/*
 * Shows the book categories as a list and applies the chosen one as a filter on the shared book
 * list before returning to MainActivity. resetDate builds the rows from CommonCache.bookTypes,
 * with an "all" row first. It runs on create and again on every new intent, and it rewrites
 * listData, which the SimpleAdapter reads. Tapping a row filters CommonCache.allBooks through
 * CommonCache.SearchByBookType, asks MainActivity to refresh, and relaunches it with a "search"
 * extra. Back or Menu does the same with an empty type.
 */
package com.soltazo.android.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.soltazo.android.cache.CommonCache;
import com.soltazo.android.view.CornerListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//图书分类导航类
public class MainCateActivity extends Activity {

	final Activity context = this;
	EditText eIdText = null;
	EditText ePwdText = null;
	EditText eRpwdText = null;
	EditText eEmailText = null;
	
	Button closeBtn = null;
	
	Button curSelBtn = null;
	LinearLayout view = null;
	
	Button cateAllBtn = null;
	Button catejrBtn = null;
	Button catedsjdBtn = null;
	Button catetzlcBtn = null;
	Button cateqyglBtn = null;
	Button catexlxBtn = null;
	Button catewhxyBtn = null;
	
	/**
	 * The adapter is built around this very list object, so resetDate clears and refills it in
	 * place rather than assigning a new list.
	 */
	public List<Map<String, String>> listData = new ArrayList<Map<String, String>>();
	
	private final Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {	
			case 4:
				Toast.makeText(getApplicationContext(), "注册失败，网络异常，请重新再试", Toast.LENGTH_SHORT ).show();
				break;
			}
		}
	};

	CornerListView cornerListView = null;
	SimpleAdapter adapter = null;

	/**
	 * An existing instance that receives a new intent rebuilds its rows, so categories added to
	 * CommonCache.bookTypes since creation appear.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		//加载数据
		resetDate();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_cate);
		
		App.getInstance().addActivity(this);//管理多Activity
		
		closeBtn = (Button) findViewById(R.id.cate_close_btn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToMain(false);
			}
		});
		
		view = (LinearLayout) findViewById(R.id.cate_main_layout);
	    view.setClickable(true);
	    view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (v instanceof Button) {//点击的是分类按钮之一
					curSelBtn = (Button) v;
					CommonCache.allBooks = CommonCache
							.SearchByBookType("");
					MainActivity.refresh(MainCateActivity.this);
					backToMain(true);
				}
			}
		});
	    
	    
	    
		  cornerListView = (CornerListView) findViewById(R.id.setting_list);  
	        adapter = new SimpleAdapter(  
	                getApplicationContext(),  
	                listData,  
	                R.layout.app_list_corner_item,
	                new String[] { "text"},  
	                new int[] {R.id.setting_list_item_text }); 
	       //加载数据
	       cornerListView.setAdapter(adapter);  
	       // Must run after the adapter is assigned, because resetDate ends with
	       // adapter.notifyDataSetChanged and would throw on a null adapter.
	       resetDate();
	              
	       cornerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	
	        	
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					
					// Each row's map stores its label under "text", the same key the adapter
					// binds, so the clicked label is passed as the book type; row 0 passes its
					// "全部" label.
					CommonCache.allBooks = CommonCache
							.SearchByBookType(((HashMap<String, String>)arg0.getItemAtPosition(arg2)).get("text"));
					// Only a list-item choice sets isCated; the Back/Menu reset path leaves it as
					// it was.
					CommonCache.isCated = true;
					
					MainActivity.refresh(MainCateActivity.this);
					backToMain(true);
					
					
				}
			});
	}
	//加载条目数据
	public void resetDate(){
		
		// Row 0 is always the "all" entry, followed by one row per bookTypes entry in iteration
		// order. With three types the list has four rows, and with none only the "all" row
		// remains.
		listData.clear();
		
		Map<String, String>  map = new HashMap<String, String>();
		 map.put("text", "全部");
		
		listData.add(map);
		
		for (String btype : CommonCache.bookTypes){//所有的栏目
			
			 Map<String, String>  map1 = new HashMap<String, String>();
			 map1.put("text", btype);
		
			listData.add(map1);
		}
		
		 adapter.notifyDataSetChanged(); 

	}

	/**
	 * A true argument adds the extra "search"="1". The close button passes false, so MainActivity
	 * is started without that extra.
	 */
	public void backToMain(boolean isSearch){
		Intent bintent = new Intent(getApplicationContext(), MainActivity.class);
		if(isSearch)
			bintent.putExtra("search", "1");
		startActivity(bintent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both keys are consumed, returning true, so the default Back handling does not run.
		// Instead the filter is reset with an empty type and MainActivity is started with the
		// search extra.
		if (keyCode == KeyEvent.KEYCODE_MENU||keyCode== KeyEvent.KEYCODE_BACK)
		{	
					
			CommonCache.allBooks = CommonCache
					.SearchByBookType("");
			
			MainActivity.refresh(MainCateActivity.this);
			backToMain(true);

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
