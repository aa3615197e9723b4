/*
 * Hosts an in-app bookstore page in a WebView and turns the page's link clicks into native
 * actions: trial downloads, full-book purchase or download, and message dialogs.
 * shouldOverrideUrlLoading sorts each URL by keywords and hands matching ones to
 * sendRequestForTryRead, which fetches book info and, for full books, asks the server whether the
 * user may download it. A "no" answer goes through msgHandler code 10 to an Alipay payment, whose
 * result comes back as RQF_PAY. download() then gets the file URL, fetches the cover, saves the
 * Book and a copy in CommonCache.toBeDoneBook, sets the shared isDownloadRunning lock and opens
 * MainActivity. The fields type, book and curSelectID carry state between these steps, so
 * sendRequestForTryRead must run before download.
 */
package com.soltazo.android.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.lib.AlipayHelper;
import com.alipay.android.lib.BaseHelper;
import com.alipay.android.lib.MobileSecurePayHelper;
import com.alipay.android.lib.MobileSecurePayer;
import com.alipay.android.lib.ResultChecker;
import com.soltazo.android.cache.CommonCache;
import com.soltazo.android.cache.URLConfig;
import com.soltazo.android.utils.AESHelper;
import com.soltazo.android.utils.CustomerHttpClient;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.util.Alert;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.Library;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.json.JSONObject;

@SuppressLint("NewApi") public class ToBuyActivity extends Activity{
	
	/**
	 * Set while scanning CommonCache.allBooks for a record whose partbook equals the clicked id
	 * plus "_v.epub"; true means a matching record was handled, so the "not in library" download
	 * after the scan is skipped.
	 */
	private boolean inLibrary = false;
	private ImageButton ibt_back_buy;
	private WebView webView;
	private ProgressBar pb;
	private TextView tv_title_buy;
	/**
	 * File helpers shared with the store screen, called with a second argument of "1" or "2" to
	 * check or delete a book file under that name.
	 */
	private BookStoreActivity.FileUtils fileUtils = new BookStoreActivity.FileUtils();
	int bookFileTotalSize = 0; // 目标书籍文件总大小
	int bookFileCurSize = 0;
	/**
	 * Server id of the book being acted on, cut from the clicked URL; sendRequestForTryRead,
	 * download and go2Alipay all read it, and it forms part of the payment order number.
	 */
	private String curSelectID ="";
	/**
	 * Payment progress dialog, shown once MobileSecurePayer.pay has started and dismissed by
	 * closeProgress when the RQF_PAY result arrives.
	 */
	private ProgressDialog mProgress = null;
	private String ServerBookId_store;
	
	@Override
	@SuppressLint("NewApi") protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tobuy);
        App.getInstance().addActivity(this);
        initView();
        // With a "ServerBookId" extra, the store URL is rebuilt to that book's purchase page for
        // the current user, e.g. id 42 and uid 9 give menu_top_buy + "id=42&uid=9"; without it,
        // the URL already cached in CommonCache.bookStoreUrl is loaded.
        if(getIntent() != null && getIntent().getExtras()!=null && getIntent().getExtras().getString("ServerBookId") != null){
        	 ServerBookId_store =  getIntent().getStringExtra("ServerBookId");
        	 CommonCache.bookStoreUrl = URLConfig.menu_top_buy+"id="+ServerBookId_store+"&"+"uid="+CommonCache.curUserInfo.getUserId();
        	 Log.v("xxx", "onCreate - ServerBookId"+ServerBookId_store);
        	 Log.v("xxx", "onCreate - bookStoreUrl"+CommonCache.bookStoreUrl);
        }
        ibt_back_buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        // Load a webpage
        navigate(CommonCache.bookStoreUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setClickable(true);
        webView.getSettings().setAppCacheEnabled(false);
		// 启用WebView的DOM存储API
		webView.getSettings().setDomStorageEnabled(true);
		// Below 100 the bar shows the load percentage; at 100 it is filled, faded with the
		// bstore_progress animation and made INVISIBLE, and the title switches to the detail
		// caption when the page is a book detail page.
		webView.setWebChromeClient(new WebChromeClient() {
		   @Override
			public void onProgressChanged(WebView view, int progress) {
				ProgressBar pb = (ProgressBar)findViewById(R.id.pb);
				pb.setMax(100);
				if(progress==100){
					if(webView.getUrl().contains("http://www.shop.example/app/01_01_android.aspx?id=")){
						tv_title_buy.setText("书籍详情");
					} 
					pb.setProgress(100); // set progress bar value
					// hide progress bar
				   Animation animation = AnimationUtils.loadAnimation(ToBuyActivity.this, R.anim.bstore_progress);
				   pb.startAnimation(animation);
				   pb.setVisibility(View.INVISIBLE);
				} else {
					 // Only a GONE bar is made visible again here.
					 if (pb.getVisibility() == View.GONE){
						 pb.setVisibility(View.VISIBLE); 
					 }
					 pb.setProgress(progress);
				}
			}
		   });
		
		// Back on key release closes this screen and consumes the event, so the WebView never
		// steps back through its own page history.
		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
					finish();
					return true;
				} 
				else {	
					return false;
				}
			}
		});
		
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView sview, String url) {
						webView.setClickable(true);
						super.onPageFinished(sview, url);
						sview.getContentHeight();
						// msgHandler has no case for 13, so this delayed message reaches its
						// default branch.
						msgHandler.sendEmptyMessageDelayed(13, 2000);
					}
					
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Reset on every navigation; only the purchase branch for a user who is
						// not logged in sets it to 1 before opening the login screen.
						CommonCache.returnType = 0;
						// Case-insensitive routing: URLs with neither "inapppurchase" nor
						// "download" are trial files, message boxes or ordinary pages; all others
						// take the purchase or full-download branch at the end.
						if((url.toLowerCase().indexOf("inapppurchase")<0)&&(url.toLowerCase().indexOf("download")<0)){
							if(url.toLowerCase().indexOf("partfile")>=0){
								// The book id is everything after the first "id=", e.g.
								// ".../partfile?id=42" gives "42".
								int index = url.indexOf("id=") + 3;//去掉
								String bookId = url.substring(index);
								Book bk = CommonCache.searchById(bookId);
								if(bk!=null){
									Toast.makeText(ToBuyActivity.this, "已经下载了该书，如果需要重新下载，请删除书架上的此书", Toast.LENGTH_LONG).show();
								} else{
									CommonCache.bookStoreUrl = null;
									// Takes the text between the first and second "=", so
									// "...?id=42" gives "42".
									curSelectID = url.split("=")[1];
									CommonCache.searchById(curSelectID);
									// While another download holds the lock, only message 21 is
									// sent and the default return true below keeps the page in
									// place.
									if (!CommonCache.isDownloadRunning) {
										String webPartbook = curSelectID + "_v.epub";
										for(Book books:CommonCache.allBooks){
									    if(webPartbook.equals(books.getPartbook())){
									    	Log.v("xxx", "试读--存在数据库");
											// Only the first record with this trial name is
											// handled, then the loop breaks: with a file present
											// for "2" or "1", message 102 reports a local copy;
											// otherwise the record is removed, both file names are
											// deleted and a trial request (type 1) starts.
											if(fileUtils.isFileExsit2(books.getPartbook(),"2")){
												if(books.getEndbook()!=null){
													 inLibrary = true;
													 msgHandler.sendEmptyMessage(102);
												 }else{
													 inLibrary = true;
													 Library.Instance().removeBook(books, Library.REMOVE_FROM_LIBRARY);
													 fileUtils.isFileExsitDelete2(books.getPartbook(), "2");
											         fileUtils.isFileExsitDelete2(books.getPartbook(), "1");
													 Log.v("xxx", "----可以执行下载任务----");
													 sendRequestForTryRead(1);
													 CommonCache.bookStoreUrl = null;
												}
											 } else if(fileUtils.isFileExsit2(books.getPartbook(),"1")){
												 if(books.getPartbook()!=null){
													 inLibrary = true;
													 msgHandler.sendEmptyMessage(102);
												 }else{
													 inLibrary = true;
													 Library.Instance().removeBook(books, Library.REMOVE_FROM_LIBRARY);
													 fileUtils.isFileExsitDelete2(books.getPartbook(), "2");
											         fileUtils.isFileExsitDelete2(books.getPartbook(), "1");
													 Log.v("xxx", "----可以执行下载任务----");
													 sendRequestForTryRead(1);
													 CommonCache.bookStoreUrl = null;
												 }
											 }else{
												 inLibrary = true;
												 Library.Instance().removeBook(books, Library.REMOVE_FROM_LIBRARY);
												 fileUtils.isFileExsitDelete2(books.getPartbook(), "2");
										         fileUtils.isFileExsitDelete2(books.getPartbook(), "1");
												 Log.v("xxx", "----可以执行下载任务----");
												 sendRequestForTryRead(1);
												 CommonCache.bookStoreUrl = null;
											 }
										     break;
									    } else {
									    	inLibrary = false;
									    }
									   }
										// No record matched, so any leftover files with the trial
										// name are deleted by name before the type-1 request.
										if(!inLibrary && !CommonCache.isDownloadRunning){
											 Log.v("xxx", "试读--不存在数据库");
											// 直接删除 ， 然后下载
											 fileUtils.isFileExsitDelete2(webPartbook, "2");
									         fileUtils.isFileExsitDelete2(webPartbook, "1");
											 Log.v("xxx", "----可以执行下载任务----");
											 sendRequestForTryRead(1);
											 CommonCache.bookStoreUrl = null;
										}
									    // Returning true stops the WebView from loading the
									    // partfile URL itself.
									    return true;        	 
								}else{
									Message msg = msgHandler.obtainMessage();
									msg.what = 21;
									msgHandler.sendMessage(msg);
							        }
					        }
						}else if(url.toLowerCase().indexOf("messagebox")>=0){
							// 解析 msg、item、id 参数
							int index = url.indexOf("?");
							// Query parameters are taken by position, not by name, and must come
							// in the order msg, item, id; e.g. "?msg=Hi%21&item=pay&id=42" gives
							// msg "Hi!", item "pay" and id "42".
							String line = url.substring(index+1,url.length());
							String[] msgs = line.split("&");
							String msg = URLDecoder.decode(msgs[0].replace("msg=",""));
							String item = msgs[1].replace("item=","");
							String bid = msgs[2].replace("id=","");
							curSelectID = bid;
							if(item.toLowerCase().equals("pay")){
								Alert.confirm(ToBuyActivity.this, msg, new Alert.DialogCallback(){

									@Override
									public void ok() {
											// MainActivity.refresh runs off the UI thread first;
											// only then is the download lock checked, so a running
											// download yields message 12 instead of a new type-2
											// request.
											new Thread(){
										       public void run() {
										    	 MainActivity.refresh(ToBuyActivity.this);
										         if(CommonCache.isDownloadRunning){
										        	Message msg2 = msgHandler.obtainMessage();
													msg2.what = 12;
													msgHandler.sendMessage(msg2);
										         }else{
										        	 Log.v("xxx", "----可以执行下载任务----");
										        	 // 对话框任务要在主线程启动
										        	 runOnUiThread(new Runnable() {
										        		 public void run() {
										        			 sendRequestForTryRead(2);
										        		 }
										        	 });
										         }
										       	  Log.v("xxx", "---------全本直接下载----------");
									           }
										    }.start();
									}

									@Override
									public void cancel() {
									} 	 
								});
							}else if(item.toLowerCase().equals("close")){
								// "close" just shows the decoded message with a no-op button.
								Alert.dialog(ToBuyActivity.this, msg,new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface arg0,int arg1) {
									}
								});							
							}else if(item.toLowerCase().equals("inapp")){  //iab
								 // This callback runs on the UI thread, so the type-2 request can
								 // start directly without runOnUiThread.
								 if(CommonCache.isDownloadRunning){
									 Message msg2 = msgHandler.obtainMessage();
										msg2.what = 12;
										msgHandler.sendMessage(msg2);
								 }else{
									 Log.v("xxx", "----可以执行下载任务----");
									 sendRequestForTryRead(2);
								 }
							}
						}else{
							CommonCache.bookStoreUrl = null;
							// For a book detail page and a logged-in user, the uid is appended
							// and, if a local book with this server id has a non-empty endbook,
							// "&hasdown=yes" is added once.
							if(url.contains("http://www.shop.example/app/01_01_android.aspx?id=")){
								CommonCache.bookStoreTab= "书籍详情";
								tv_title_buy.setText("书籍详情");
								// Id is the first query parameter with "id=" stripped, e.g.
								// "...aspx?id=42&x=1" gives "42".
								String bookId = url.split("\\?")[1].split("&")[0].replace("id=", "");
								if(CommonCache.curUserInfo.getIsLogin()){
									url = url + "&uid=" + CommonCache.curUserInfo.getUserId();
									CommonCache.loadBooks();
									for (Book tmpbook : CommonCache.allBooks) {
										if (tmpbook.getServerBookId().trim().equals(bookId.trim()) && (!"".equals(tmpbook.getEndbook().trim()))) {
											if(!url.contains("&hasdown=yes")){
												url = url + "&hasdown=yes";
											}
											break;
										}
									}
								}
							}
						// All cookies are cleared on each navigation, then the session cookie is
						// set only when the target host matches the host of menu_top_buy or
						// book_info_url, so other hosts load without it.
						CookieSyncManager csm = CookieSyncManager.createInstance(getApplicationContext());
						CookieManager cm = CookieManager.getInstance();
						cm.removeAllCookie();
						csm.sync();
						String host = Uri.parse(url).getHost();
						if(Uri.parse(URLConfig.menu_top_buy).getHost().equalsIgnoreCase(host) || Uri.parse(URLConfig.book_info_url).getHost().equalsIgnoreCase(host)){
							cm.setCookie(url,CommonCache.SESSIONID);
						}
						Log.i("cookie", "bookstore cookie set");
						// The possibly extended URL is loaded by hand; the true returned at the
						// end keeps the WebView from also loading the original.
						view.loadUrl(url);
						}
						}else{
							// 购买或下载全本
							curSelectID = url.split("=")[1];
							// Only "inapppurchase" links need a login; a URL containing "download"
							// goes on even for a user who is not logged in.
							if(!CommonCache.curUserInfo.getIsLogin() && url.toLowerCase().indexOf("download")<0){
								CommonCache.returnType = 1;
								Toast.makeText(getApplicationContext(), "您尚未登录，请登录", Toast.LENGTH_SHORT).show();
								Intent bintent = new Intent(getApplicationContext(), UserLoginActivity.class);
								startActivity(bintent);
							}else{
								if(curSelectID.equals("7757") || curSelectID.equals("5477")){
									Book bk = CommonCache.searchById(curSelectID);
									if(bk!=null && fileUtils.isFileExist(bk.getPartbook())){
										Library.Instance().removeBook(bk, Library.REMOVE_DONT_REMOVE);
									}
								}
								Log.v("xxx", "购买");
								CommonCache.searchById(curSelectID);
								if(curSelectID!=null){
									Log.v("xxx", "curSelectID：" + curSelectID);
								}
								// Same scan as the trial branch but with type 2; when only the "1"
								// file exists, the record is removed with
								// REMOVE_FROM_LIBRARY_AND_DISK instead of deleting the two file
								// names one by one.
								if (!CommonCache.isDownloadRunning) {
									String webPartbook = curSelectID + "_v.epub";
									for(Book books:CommonCache.allBooks){
										if(webPartbook.equals(books.getPartbook())){
											Log.v("xxx", "存在数据库里 --");
											if(fileUtils.isFileExsit2(books.getPartbook(),"2")){
												if(books.getEndbook()!=null){
													Log.v("xxx", "数据库存在 ， 而且记录的是全本 ， 那么不下载");
													inLibrary = true;
													msgHandler.sendEmptyMessage(102);
												}else{
													Log.v("xxx", "数据库存在 ， 且记录的 不是 全本 ， 那么删除所有 ，然后下载");
													fileUtils.isFileExsitDelete2(books.getPartbook(), "2");
													fileUtils.isFileExsitDelete2(books.getPartbook(), "1");
													inLibrary = true;
													Library.Instance().removeBook(books, Library.REMOVE_FROM_LIBRARY);
													Log.v("xxx", "----可以执行下载任务----");
													sendRequestForTryRead(2);
													CommonCache.bookStoreUrl = null;
												}
											}else if(fileUtils.isFileExsit2(books.getPartbook(),"1")){
												Log.v("xxx", "数据库存在 ， 存在试读 , 删除后 进行下载");
												inLibrary = true;
												Library.Instance().removeBook(books, Library.REMOVE_FROM_LIBRARY_AND_DISK);
												Log.v("xxx", "----可以执行下载任务----");
												sendRequestForTryRead(2);
												CommonCache.bookStoreUrl = null;
											}else{
												Log.v("xxx", "数据库存在 ，没有试读 ，删除数据库记录，  然后才下载");
												Library.Instance().removeBook(books, Library.REMOVE_FROM_LIBRARY);
												fileUtils.isFileExsitDelete2(books.getPartbook(), "2");
												fileUtils.isFileExsitDelete2(books.getPartbook(), "1");
												inLibrary = true;
												Log.v("xxx", "----可以执行下载任务----");
												sendRequestForTryRead(2);
												CommonCache.bookStoreUrl = null;
											}
											break;
										} else {
											inLibrary = false;
										}
									}
									if(!inLibrary && !CommonCache.isDownloadRunning){
										Log.v("xxx", "不在数据库中 ，无论本地是否存在 , 直接删除 ， 然后下载");
										fileUtils.isFileExsitDelete2(webPartbook, "2");
										fileUtils.isFileExsitDelete2(webPartbook, "1");
										Log.v("xxx", "----可以执行下载任务----");
										sendRequestForTryRead(2);
										CommonCache.bookStoreUrl = null;
									}
									return true;
								}else{
									Message msg = msgHandler.obtainMessage();
									msg.what = 21;
									msgHandler.sendMessage(msg);
								}
							}
						}
						
						return true;
					
					}
					
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						 	// Any load error stops the page, blanks the view and, through message
						 	// 20, shows the bundled wlbg.html asset.
						 	view.stopLoading();
					        view.clearView();
					        Message msg = msgHandler.obtainMessage();
							msg.what = 20;
							msgHandler.sendMessage(msg);
					        super.onReceivedError(view, errorCode, description, failingUrl);
					    }
				});
		
    }
	
	@Override
    protected void onStart() { 
         super.onStart();
    }  
    
	@Override
	public void onBackPressed() {
		// Back opens FBReader, then the default handling finishes this screen.
		Intent intent = new Intent();
		intent.setClass(this, FBReader.class); 
		startActivity(intent);
		super.onBackPressed();
	}
	
	
	private void initView(){
		ibt_back_buy = (ImageButton) findViewById(R.id.ibt_back_buy);
        webView = (WebView) findViewById(R.id.webView);
        pb = (ProgressBar)findViewById(R.id.pb);
        tv_title_buy = (TextView)findViewById(R.id.tv_title_buy);
	}
	
	/**
	 * Built during construction on the main thread, so it runs on the UI thread; background tasks
	 * post codes here for toasts and dialogs, and codes 3, 4, 8 and 11 clear the shared download
	 * lock.
	 */
	private final Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 下载成功
			case 0:
				Toast.makeText(getApplicationContext(), " ", Toast.LENGTH_SHORT).show();
				backToMain(false);
				break;
			case 1:
				Toast.makeText(getApplicationContext(), "服务器忙，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 3:
		    	// 下载成功，解锁
	    		CommonCache.isDownloadRunning = false;
	    		Toast.makeText(getApplicationContext(), "该书已下载成功", Toast.LENGTH_SHORT).show();
			break;
			case 4:
		    	// 下载失败，解锁
	    		CommonCache.isDownloadRunning = false;
	    		Toast.makeText(getApplicationContext(), "网络不给力，请重新再试", Toast.LENGTH_SHORT).show();
	    		break;
	    	case 8:
        		Toast.makeText(getApplicationContext(), "下载失败，请重试", Toast.LENGTH_SHORT).show();
        		// 下载失败，解锁
        		CommonCache.isDownloadRunning = false;
        		break;
	    	case 9:
	    		Toast.makeText(getApplicationContext(), "已经购买成功，等待下载中...", Toast.LENGTH_SHORT).show();
	    		// Code 9 moves straight on to download() with the book and type already set by
	    		// sendRequestForTryRead.
	    		download();
	    	  break;
	    	case 10:
	    		// msgStr holds the server's message from the pay check; on OK, payment starts only
	    		// when detectMobile_sp finds the secure-pay component and checkInfo passes, and
	    		// go2Alipay then runs on a new thread through execShopRunnable.
	    		Alert.confirm(ToBuyActivity.this, msgStr, new Alert.DialogCallback(){
					@Override
					public void ok() {
						// 判断是否集成MobileSecurePay.apk，没有则安装
						MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(ToBuyActivity.this);
						boolean isMobile_spExist = mspHelper.detectMobile_sp();
						if (isMobile_spExist) {
							if (!checkInfo()) {
								BaseHelper.showDialog(
										ToBuyActivity.this,
										"提示",
										"缺少partner或者seller，请在src/com/alipay/android/appDemo4/PartnerConfig.java中增加。",
										R.drawable.infoicon);
							} else {
								// 发起支付宝支付
								new Thread(execShopRunnable) {
								}.start();
							}
						}
					}

					@Override
					public void cancel() {
					}
				});
			  break;
	    	case 11:
	    		CommonCache.isDownloadRunning = false;
	    		Toast.makeText(getApplicationContext(), "网络不给力，请稍后再试", Toast.LENGTH_SHORT).show();
	    	 break;
	    	case 12:
	    		Toast.makeText(getApplicationContext(), "您有图书正在下载，请稍后下载", Toast.LENGTH_SHORT).show();
		      break;
	    	case 14:
	    		go2Alipay();
	    		break;
			case 20:
				webView.loadUrl("file:///android_asset/wlbg.html");
				break;
			case 21:
				Toast.makeText(getApplicationContext(), "您有图书正在下载，请稍后下载", Toast.LENGTH_SHORT).show();
				break;
			case 102:
				Toast.makeText(getApplicationContext(), "本地存在，请删除后继续下载...", Toast.LENGTH_SHORT).show();
				break;
			// The status is the text between "resultStatus={" and "};memo=", e.g.
			// "resultStatus={9000};memo=..." gives "9000"; any parse or check exception shows the
			// raw result string instead.
			case RQF_PAY: {
				closeProgress();
				String strRet = (String) msg.obj;
				try{
					String tradeStatus = "resultStatus={";
					int imemoStart = strRet.indexOf("resultStatus=");
					imemoStart += tradeStatus.length();
					int imemoEnd = strRet.indexOf("};memo=");
					tradeStatus = strRet.substring(imemoStart, imemoEnd);
					// 对结果进行验签
					ResultChecker resultChecker = new ResultChecker( strRet );
					int ret= resultChecker.checkSign();  
					if ( ret== 1 ) {     // 失败
						BaseHelper.showDialog(ToBuyActivity.this, "提示", getResources().getString(R.string.check_sign_failed),android.R.drawable.ic_dialog_alert);	
					} else {  // 成功
						// 判断resultStatus 为“9000”则成功
						if (tradeStatus.equals("9000")) {
							// 如果没有下载任务时，启动下载任务
							if(CommonCache.isDownloadRunning ){
								Message msg2 = msgHandler.obtainMessage();
								msg2.what = 12;
								msgHandler.sendMessage(msg2);
							}else{
								Log.v("xxx", "----可以执行下载任务----");
								download();
							}
						} else {
							BaseHelper.showDialog(ToBuyActivity.this, "提示", "支付失败。交易状态码:" + tradeStatus, R.drawable.infoicon);
						}
					}	                    
				}catch(Exception e){
					e.printStackTrace();
					BaseHelper.showDialog(ToBuyActivity.this, "提示", strRet,	R.drawable.infoicon);
				}
			}
				break;
			default:
				break;
			}

		}
	};
	
	DialogInterface.OnClickListener payOkListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			download();
		
		}
	};
	
	/**
	 * Book being assembled: sendRequestForTryRead fills it from the server and download()
	 * completes and saves it.
	 */
	Book book = null;
	/**
	 * 1 for a trial file and 2 for the full book, as passed by the URL branches; download() picks
	 * the file kind from it.
	 */
	int type = 0;
	public String msgStr = "";
	String response = "";
	/**
	 * The what-code that MobileSecurePayer.pay posts its result under, handled in msgHandler.
	 */
	private final static int RQF_PAY = 1001;
	
	/**
	 * Alert.dialogTask runs execTack and passes its Boolean to handUI, which calls download() only
	 * on true. The book info request is tried up to three times while it returns null; if all
	 * three fail, parsing null throws and the catch sends message 4.
	 */
	private void sendRequestForTryRead(final int type) {
		this.type = type;
		book = new Book();
		Alert.dialogTask(this, "正在获取图书信息,请稍候!",
				new Alert.ICallback<Boolean>() {
			     public Boolean execTack() {
				try {
					response = CustomerHttpClient.get(URLConfig.book_info_url
							+ "?id=" + curSelectID);

					if (response == null) {
						response = CustomerHttpClient
								.get(URLConfig.book_info_url + "?id="
										+ curSelectID);

						if (response == null) {
							response = CustomerHttpClient
									.get(URLConfig.book_info_url + "?id="
											+ curSelectID);
						}
					}

					JSONObject root = new JSONObject(response);
					book.setBookname(root.getString("bookname"));
					book.setIsbn(root.getString("isbn"));
					// 书籍信息通过BOOKNAME来取
					if(type==1){
						book.setMyId(-1L);
					}else{
						book = CommonCache.SearchByBookName(book);
					book.setEndbook(root.getString("endbook"));
					}
					book.setServerBookId(curSelectID);
					book.setCover(root.getString("cover"));
					book.setMaxcover(root.getString("maxcover"));
					book.setLocalUserId(CommonCache.curUserInfo.getUserId());
					checkIsDownloaded(book.getBookname(), type);
					book.setAuthor(root.getString("author"));
					book.setPrice(root.getString("price"));
					book.setPartbook(root.getString("partbook"));
					
					book.setType(root.getString("type"));
					// For a full book the server decides: "down" equal to "yes" goes to download,
					// otherwise msgStr is set and code 10 opens the payment dialog; a failed
					// request or parse also sends code 10, with msgStr left as before.
					if (type == 2) { // 直接下载全本
						try {
							if (CommonCache.curUserInfo.getIsLogin()) {
								response = CustomerHttpClient.get(URLConfig.book_pay_url
										+ "?id="
										+ curSelectID
										+ "&uid="
										+ CommonCache.curUserInfo.getUserId());
							} else {
								response = CustomerHttpClient.get(URLConfig.book_pay_url
										+ "?id=" + curSelectID);
							}

							JSONObject root2 = new JSONObject(response);
							String isDown = root2.getString("down");
							if ("yes".equalsIgnoreCase(isDown)) {
								return true;
							} else {
								msgStr = root2.getString("msg");
								msgHandler.sendEmptyMessage(10); // 调用支付对话框
								return false;
							}
						} catch (Exception e) {
							msgHandler.sendEmptyMessage(10); // 调用支付对话框
							e.printStackTrace();
							return false;
						}

					} else {
						return true;
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					msgHandler.sendEmptyMessage(4);
					return false;
				}
				
			}
			public void handUI(Boolean isDown) {
				if(isDown.booleanValue()){
					download();
				}
			}
		});
	}
	
	 private void download(){	
		 Log.v("xxx","准备下载");
		 
		 // The server is asked for the file with an AES-encrypted JSON param: type 1 sends
		 // "partfile" and the partbook name, else "endfile", the endbook name and the uid. Only
		 // "sys" equal to "1" goes on; other answers send message 1 and exceptions send message 4.
		 Alert.dialogTask(ToBuyActivity.this, "正在准备下载..", new Alert.ICallback<Boolean>(){
			 public Boolean execTack(){
				 JSONObject params = new JSONObject();
					try {
						if(type==1){
							params.put("type", "partfile");
							params.put("fname", book.getPartbook());
						}else{
							params.put("type", "endfile");
							params.put("fname", book.getEndbook());
							params.put("uid", CommonCache.curUserInfo.getUserId());
						}	
						params.put("key", "YOUR_API_KEY");
						String response = CustomerHttpClient.get(URLConfig.book_download_url
								+ "?client=android&param="+AESHelper.encrypt(params.toString(), AESHelper.pubKey));
						
						
						JSONObject root = new JSONObject(response);
						Log.v("xxx",response);
						if ("1".equalsIgnoreCase(root.getString("sys"))) {
							String fileUrl = root.getString("file");
							book.setFileUrl(fileUrl);
							book.setInstalltype(2);
							Log.v("xxx", "下载 2 ");
							 // 下载封面
							BookStoreActivity.HttpDownloader httpDownloader = BookStoreActivity.HttpDownloader.getInstance();
						String[] urls = null;
						String coverpath = "";
						// An empty endbook marks a trial, whose cover goes to the shared trial
						// folder; full books use a per-user folder.
						if("".equals(book.getEndbook())){
							// 试读 ，直接放到外部目录
							coverpath = "/yanshangBookTry/cover/";
						}else{
							coverpath = "/yanshangBook/" + CommonCache.curUserInfo.getUserId() + "/cover/";
						}
						 if (book.getBookCover() != null) {
							 urls = book.getBookCover().split("/");
							// The cover is tried up to three times while downFile returns -1,
							// saved under the last URL segment, e.g. ".../img/a.jpg" gives
							// "a.jpg".
							boolean b1 = (-1 == httpDownloader.downFile(book.getBookCover(), coverpath,urls[urls.length - 1], 2));
							if (b1) {
								boolean b2 = (-1 == httpDownloader.downFile(book.getBookCover(), coverpath,urls[urls.length - 1], 2));
								if (b2) {
									httpDownloader.downFile(book.getBookCover(), coverpath,urls[urls.length - 1], 2);
								}
							}
						 }
						
						book.setBookCover(Environment.getExternalStorageDirectory()	+ coverpath + urls[urls.length - 1]);
							String[] coverUrls = book.getBookCover().split("/");
							String coverRealUrl = Environment.getExternalStorageDirectory() + coverpath + coverUrls[coverUrls.length - 1];
							book.setCoverUrl(coverRealUrl);
						
						// 插入书籍信息
						if("".equals(book.getEndbook())){
							book.File = ZLFile.createFileByPath(Environment.getExternalStorageDirectory() + "/yanshangBookTry/"+book.getPartbook());
							Log.v("xxx", "插入数据库2：" + (Environment.getExternalStorageDirectory() + "/yanshangBookTry/"+book.getPartbook()));
						}
						else{
							Log.v("xxx", "下载 3 --全本");
						book.File = ZLFile.createFileByPath(Environment
								.getExternalStorageDirectory()
								+ "/yanshangBook/"
								+CommonCache.curUserInfo.getUserId()
								+ "/book/"
								+ book.getPartbook());	
						}
						Log.v("xxx", "下载3-1");
						book.setMyEncoding("cn");
						book.setMyLanguage("cn");
						book.setTitle(book.getBookname());
						book.setLanguage(book.getLanguage());
						
						// 另存一份
						CommonCache.toBeDoneBook.setAboutbook(book.getAboutbook());
						CommonCache.toBeDoneBook.setAuthor(book.getAuthor());
						CommonCache.toBeDoneBook.setBookCover(book.getBookCover());
						CommonCache.toBeDoneBook.setBookname(book.getBookname());
						CommonCache.toBeDoneBook.setCover(book.getBookCover());
						CommonCache.toBeDoneBook.setCoverUrl(book.getCoverUrl());
						CommonCache.toBeDoneBook.setDirectory(book.getDirectory());
						CommonCache.toBeDoneBook.setEncoding(book.getEncoding());
						CommonCache.toBeDoneBook.setEndbook(book.getEndbook());
						CommonCache.toBeDoneBook.setFileUrl(book.getFileUrl());
						CommonCache.toBeDoneBook.setInstalltype(book.getInstalltype());
						CommonCache.toBeDoneBook.setIsbn(book.getIsbn());
						CommonCache.toBeDoneBook.setLanguage(book.getLanguage());
						CommonCache.toBeDoneBook.setMaxcover(book.getMaxcover());
						CommonCache.toBeDoneBook.setMyId(book.getMyId());
				        CommonCache.toBeDoneBook.setMyIsSaved(false);
				        CommonCache.toBeDoneBook.setMyTitle(book.getTitle());
						CommonCache.toBeDoneBook.setPartbook(book.getPartbook());
						CommonCache.toBeDoneBook.setPrice(book.getPrice());
						CommonCache.toBeDoneBook.setTitle(book.getTitle());
						CommonCache.toBeDoneBook.setType(book.getType());
						CommonCache.toBeDoneBook.setProgress(1);
						CommonCache.toBeDoneBook.setServerBookId(book.getServerBookId());
						CommonCache.toBeDoneBook.setLocalUserId(book.getLocalUserId());
						Log.v("xxx", "下载3-2");
				       // After saving, allBooks is reloaded so later library scans see this
				       // record; the lock is set before MainActivity opens with isFromDown true.
				       book.save();
				       Log.v("xxx", "下载3-3");
					   CommonCache.allBooks = CommonCache.loadBooks();
					   CommonCache.choosedBook = book;
					   if (type!=1) {
						  }
					   CommonCache.isDownloadRunning = true;
					   backToMain(true);
									}
									else{
										msgHandler.sendEmptyMessage(1);
									}
		        		
				        	} catch (Exception e) {
				        		e.printStackTrace();
				        		msgHandler.sendEmptyMessage(4);
				        	}
				        	// Always true, since every failure is reported through msgHandler;
				        	// handUI here only logs.
				        	return true;
						}
				public void handUI(Boolean result){
					Log.v("xxx", "下载 4 ");
				}
			 });
	 }
	 
	 /**
	  * Started on a new thread from code 10 so the book info request in go2Alipay runs off the UI
	  * thread.
	  */
	 Runnable execShopRunnable = new Runnable() {
		@Override
		public void run() {
			go2Alipay();
		}

	 };
	 
	 /**
	  * Passes only when both the partner and seller strings are non-empty.
	  */
	 private boolean checkInfo() {
		String partner = "YOUR_ALIPAY_PARTNER_ID";
		String seller = "YOUR_ALIPAY_PARTNER_ID";
		if ((partner != null && partner.length() > 0)
				&& (seller != null && seller.length() > 0)) {
			return true;
		}
		else{
			return false;
		}
	
	}
	 
	 /**
	  * Book info is requested once; a null reply sends message 4. Missing fields default to "" and
	  * the price to "0", with "￥" stripped, e.g. "￥12.50" gives "12.50". The order number is id
	  * and uid joined by "_", e.g. "42_9". The signed order goes to MobileSecurePayer, which
	  * reports back to msgHandler as RQF_PAY.
	  */
	 public void go2Alipay() {
		 JSONObject root2 = new JSONObject();
			try {
				 String response2 = CustomerHttpClient.get( URLConfig.book_info_url +"?id="+curSelectID);
				 if(response2==null){
					msgHandler.sendEmptyMessage(4);
				  }else{
					 root2 = new JSONObject(response2);
					 String bookinfoID = "";
					 if(root2.has("bookinfoid")){
						 bookinfoID = root2.getString("bookinfoid");
					 } 
					 String bName = "";
					 if(root2.has("bookname")){
						bName = root2.getString("bookname");
					 } 
					String bAuthor = "";
					if(root2.has("author")){
						bAuthor = root2.getString("author");
					 } 
					String bbook = "";
					if(root2.has("aboutbook")){
						bbook = root2.getString("aboutbook");
					 } 
					String bPrice = "0";
					if(root2.has("price")){
						bPrice = root2.getString("price").replace("￥","");
					 } 
					try {
						 if("".equals(bName)){
							Toast.makeText(this, "图书信息不完整,请重试", Toast.LENGTH_SHORT).show();
						}else{
							String qOrderNo = curSelectID+"_"+CommonCache.curUserInfo.getUserId();
						  String info = AlipayHelper.getOrderInfo(bName, qOrderNo, bAuthor+":"+bName+","+bbook,bPrice);
						  String signType = AlipayHelper.getSignType();
						  String strsign = AlipayHelper.sign(signType, info);
					      Log.v("sign:", strsign);
					      strsign = URLEncoder.encode(strsign);
					      // The signature is URL-encoded and appended in quotes, followed by the
					      // sign type.
					      info += "&sign=" + "\"" + strsign + "\"" + "&" + AlipayHelper.getSignType();
					      Log.v("orderInfo:", info);
						  MobileSecurePayer msp = new MobileSecurePayer();
		                  boolean bRet = msp.pay(info, msgHandler, RQF_PAY, this);
		                  // A true return means payment started, so any earlier dialog is closed
		                  // and the paying progress dialog replaces it.
		                  if (bRet) {
		                	// show the progress bar to indicate that we have started paying.
		                	 // 关闭loading
		                	 closeProgress();
							 mProgress = BaseHelper.showProgress(this, null, "正在支付", false, true);
		                      }
							}
					 }catch (Exception e) {
						    Toast.makeText(this, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
					 }
				 }
				}catch(Exception e){
				
					}
	}
	 
	 /**
		 * close the progress bar
		 */
		public void closeProgress() {
			try {
				// The field is nulled after dismissal, so a second call does nothing; a dismiss
				// failure is only logged.
				if (mProgress != null) {
					mProgress.dismiss();
					mProgress = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	   
		 public void backToMain(boolean isFromDown){
				// Resets the store URL to the cached detail URL so reopening the store lands
				// there; called with false from code 0 and with true after a download record is
				// saved.
				CommonCache.bookStoreUrl = CommonCache.bookDetailUrl;
				Intent bintent = new Intent(this,MainActivity.class);
				bintent.putExtra("isFromDown", isFromDown);
				Log.v("xxx", "下载 5 ");
				startActivity(bintent);
				Log.v("xxx", "下载 5-1 ");
				// 动画
				ToBuyActivity.this.overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
			}
	 
		 
		 public boolean checkIsDownloaded(String bookName,int type){
				// Matches by book name ignoring case; as && binds tighter than ||, type 2 needs a
				// non-empty endbook and type 1 needs a null or empty one, e.g. type 1 with endbook
				// "" returns true. A null or empty name always gives false.
				for (Book bbk : CommonCache.allBooks) {
					if (bookName!=null && ! "".equals(bookName)) {
						if ((bookName.equalsIgnoreCase(bbk.getBookname()))){
							if ((type == 2)&& (bbk.getEndbook() != null && !"".equals(bbk.getEndbook()))
									|| (type == 1) && ((bbk.getEndbook() == null || "".equals(bbk.getEndbook())))) {
								return true;
							}
						}
					}
				}
				return false;
			}
		 
		 public void payForBook(String bookId){
			 JSONObject root2 = new JSONObject();
			 
		 }
		 
	public void navigate(String url) {
			// createInstance has to run before getInstance, which fails without it; the sync
			// pushes cookies before the page loads.
			CookieSyncManager.createInstance(this);
			CookieSyncManager.getInstance().sync();
			webView.loadUrl(url);
	 }
}
