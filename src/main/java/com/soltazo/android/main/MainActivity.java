/*
 * Shows the user's local bookshelf as a grid: search by name, an edit mode to select and delete
 * books, and opening a book in the reader activity. It also downloads purchased books through a
 * bound DownLoadService and the system DownloadManager. Progress queries become code 100 messages
 * to msgHandler, which update CommonCache.curDownloadBook and redraw the grid, and
 * CompleteReceiver registers the finished file as a book. Most state is shared through static
 * CommonCache fields (allBooks, selectBooks, curDownloadBook, choosedBook, isDownloadRunning)
 * together with the static adapter and path here. At startup a background version check can post
 * to mHandler, which raises an upgrade dialog; the downloaded package is offered for install only
 * if its signature matches the installed app.
 */
package com.soltazo.android.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.soltazo.android.cache.CommonCache;
import com.soltazo.android.cache.URLConfig;
import com.soltazo.android.effect.Rotate3dAnimation;
import com.soltazo.android.entity.ChartDataBean;
import com.soltazo.android.utils.CustomerHttpClient;
import com.soltazo.android.utils.DownloadManagerPro;
import com.soltazo.android.utils.FileTools;
import com.soltazo.android.utils.PreferencesUtils;
import com.soltazo.android.utils.StringUtil;
import com.soltazo.android.utils.VersonDownloader;
import com.soltazo.reader.util.FileCombiner;
import com.soltazo.reader.util.HttpUtils;
import com.soltazo.reader.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.library_yanshang.SQLiteBooksDatabase;
import org.geometerplus.android.util.Alert;
import org.geometerplus.fbreader.Paths;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.Library;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends Activity {

	/**
	 * Message code that checkVersion posts to mHandler; it only has to match the case label in
	 * mHandler's switch.
	 */
	private static final byte CHECK_VERSION = 0x01;

	/**
	 * Divisor used by getAppSize to express sizes in kilobytes.
	 */
	public static final int KB_2_BYTE = 1024;

	/**
	 * 1024 * 1024 = 1048576 bytes, the divisor getAppSize uses for megabytes.
	 */
	public static final int MB_2_BYTE = 1024 * 1024;

	/**
	 * 文件存储地址
	 */
	private static String path = null;

	/**
	 * 书架列表
	 */
	public static ShlefAdapter adapter = null;

	/**
	 * false未点击放大镜 true已点击放大镜
	 */
	public static boolean isSearchDisplay = false;

	/**
	 * 当前版本
	 */
	public static String versionName = "";

	/**
	 * Lets the near-complete notice fire once. The first thread started after progress passes 60
	 * percent posts code 101 and clears this flag; threads started by later updates find it false
	 * and exit without posting.
	 */
	private boolean startThread = true;

	/**
	 * 屏幕宽度
	 */
	public static int screenWidth = 0;

	/**
	 * 主页上半部分
	 */
	private RelativeLayout rl_main_up;

	/**
	 * 主页下半部分
	 */
	private RelativeLayout rl_main_low;

	/**
	 * 取消按钮
	 */
	private TextView tv_main_cancel;

	/**
	 * 删除按钮
	 */
	private Button bt_main_delete;

	private RadioButton ibtSearch;
	private RadioButton ibtCate;
	private RadioButton ibtModify;

	private RadioButton ibtBought;

	private ImageButton menu_selAll;
	private ImageButton menu_del;
	private ImageButton menu_fin;

	/**
	 * Pattern "0.##" keeps at most two decimals and drops trailing zeros, so 1.5 prints as "1.5"
	 * and 2.0 as "2".
	 */
	static final DecimalFormat DOUBLE_DECIMAL_FORMAT = new DecimalFormat("0.##");

	/**
	 * System download service, fetched in onCreate; downLoadBook enqueues into it and the delete
	 * paths remove requests from it.
	 */
	private DownloadManager downloadManager;

	/**
	 * Wrapper over downloadManager that updateView and CompleteReceiver use to query a request's
	 * bytes and status by id.
	 */
	private DownloadManagerPro downloadManagerPro;

	/**
	 * Registered in onCreate for ACTION_DOWNLOAD_COMPLETE.
	 */
	private CompleteReceiver completeReceiver;

	/**
	 * Built in onCreate; its notifications are delivered on msgHandler.
	 */
	private DownloadChangeObserver downloadObserver;

	/**
	 * 下载存储的key name
	 */
	public static final String KEY_NAME_DOWNLOAD_ID = "downloadId";

	/**
	 * 下载id,由系统分配
	 */
	private long downloadId = 0;

	/**
	 * True when the launching intent carries isFromDown. It decides whether MyConn starts a
	 * download as soon as the service binds, and whether the store button finishes this activity
	 * instead of passing isNormal.
	 */
	boolean isFromDown = false;

	/**
	 * Null until MyConn.onServiceConnected runs, which is why onResume checks it before calling
	 * downLoadBook on it.
	 */
	private DownLoadService downLoadService;

	private DownLoadService.DownLoadBinder downLoadBinder; // Service与Activity沟通的重要工具

	private MyConn myConn;

	private DownLoadInterface downLoadInterface;

	/**
	 * Remote location of thebook, copied in onStart and passed to the service's downLoadBook.
	 */
	String fileUrl;

	/**
	 * The book picked for download, copied from CommonCache.choosedBook in onStart. Null means
	 * nothing is pending here; it is reset after a successful save or when that book is deleted.
	 */
	Book thebook = null;
	public ZLApplication app = null;

	ImageView pcenter = null;

	/**
	 * 接收消息通知
	 */
	public Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				adapter.notifyDataSetChanged();
				break;
			case 1:
				Toast.makeText(getApplicationContext(), "服务器忙，请稍后再试", Toast.LENGTH_SHORT)
						.show();
				break;
			case 3:
				CommonCache.isDownloadRunning = false;
				Toast.makeText(MainActivity.this, "该书已下载成功", Toast.LENGTH_SHORT)
						.show();
				break;
			case 4:
				CommonCache.isDownloadRunning = false;
				Toast.makeText(MainActivity.this, "网络不给力，请重新再试",
						Toast.LENGTH_SHORT).show();
				break;
			case 8:
				Toast.makeText(MainActivity.this, "下载失败，请重试",
						Toast.LENGTH_SHORT).show();
				CommonCache.isDownloadRunning = false;
				break;
			case 9:
				Toast.makeText(MainActivity.this, "购买成功，等待下载中...",
						Toast.LENGTH_SHORT).show();
				break;
			case 100:
				// updateView packs the status into obj and the downloaded and total byte counts
				// into arg1 and arg2. A negative total is skipped, so no progress is set for it.
				int status = (Integer) msg.obj;
				if (isDownloading(status)) {
					Log.v("xxx", String.valueOf(msg.arg1));
					if (msg.arg2 < 0) {
					} else {
						Log.v("xxx", String.valueOf(msg.arg1));
						Log.v("xxx", getNotiPercent(msg.arg1, msg.arg2));
						// The percentage is stored on curDownloadBook, and getView draws it into
						// that book's progress bar. For example, arg1 3000000 and arg2 4000000
						// give 75.
						CommonCache.curDownloadBook.setProgress(getNotiPercent2(
								msg.arg1, msg.arg2));
						adapter.notifyDataSetChanged();
						// Past 60 percent a thread is started, but startThread lets only the first
						// one post code 101 and its long toast.
						if (getNotiPercent2(msg.arg1, msg.arg2) > 60) {
							Log.v("xxx",
									"progress == "
											+ getNotiPercent2(msg.arg1, msg.arg2));
							new Thread(new Runnable() {
								public void run() {
									while (startThread) {
										// 只开启一次这个提示线程
										Log.v("xxx", "开启提示线程");
										msgHandler
												.sendEmptyMessage(101);
										startThread = false;
									}
								}
							}).start();
						}
					}
				} else { // download is not running
					// Statuses outside running, paused and pending are only logged here;
					// registering the finished book is left to CompleteReceiver.
					if (status == DownloadManager.STATUS_FAILED) {
						Log.v("xxx", "downloadmanager--:" + "下载失败");
					} else if (status == DownloadManager.STATUS_PAUSED) {
					} else if (status == DownloadManager.STATUS_SUCCESSFUL) {
						Log.v("xxx", "downloadmanager--:" + "下载成功");
					} else {
						Log.v("xxx", "downloadmanager--:" + "未知情况");
					}
				}
				break;
			case 101:
				Toast.makeText(MainActivity.this, "即将下载完成，正在处理中，请耐心等待...",
						Toast.LENGTH_LONG).show();
				break;
			case 111:
				Toast.makeText(getApplicationContext(), "图书下载中，请勿进行其他操作...",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	EditText eText = null;

	LinearLayout menu_operation = null;
	private ImageView bshelf;

	/**
	 * Lets code on other threads or activities redraw the shelf by posting notifyDataSetChanged to
	 * the given activity's UI thread; adapter must already exist.
	 */
	public static void refresh(Activity context) {
		context.runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	@SuppressLint("WrongViewCast")
	public void onNewIntent(Intent intent) {
		app = FBReaderApp.Instance();
		msgHandler.sendEmptyMessage(0);
		pcenter = (ImageButton) findViewById(R.id.menu_top_percenter);
		if (CommonCache.curUserInfo.getIsLogin()) {
			pcenter.setBackgroundResource(R.drawable.menu_top_percenter_login);
		} else {
			pcenter.setBackgroundResource(R.drawable.menu_top_percenter);
		}
		if (intent != null && intent.getExtras() != null) {
			isFromDown = intent.getBooleanExtra("isFromDown", false);
			Log.v("xxx", "下载 6 ");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v("xxx", "下载 7 ");
		adapter.notifyDataSetChanged();
		if (getIntent() != null && getIntent().getExtras() != null) {
			isFromDown = getIntent().getBooleanExtra("isFromDown", false);
			if (isFromDown && CommonCache.choosedBook != null
					&& CommonCache.isDownloadRunning) {
				thebook = CommonCache.choosedBook;
				fileUrl = thebook.getFileUrl();
				Log.v("xxx", "main" + thebook.getBookname());
				Log.v("xxx", "main" + fileUrl);
				Log.v("xxx",
						"isDownloadRunning : " + CommonCache.isDownloadRunning);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Registers this activity with the application object before any other setup.
		App.getInstance().addActivity(this);
		Log.v("xxx", "初始化时获取是否需要提示升级的Boolean值：    "
				+ App.getInstance().getIfUpdate());
		ShareSDK.initSDK(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or Android throws when
		// content has already been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// 设置Crash处理器
		Thread
				.setDefaultUncaughtExceptionHandler(new org.geometerplus.zlibrary.ui.android.library.UncaughtExceptionHandler(
						this));

		getScreenWidth();
		// 下载service的启动
		myConn = new MyConn();
		Intent intent = new Intent(this, DownLoadService.class);
		bindService(intent, myConn, Context.BIND_AUTO_CREATE);
		// 初始化DownloadManager
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		downloadManagerPro = new DownloadManagerPro(downloadManager);
		downloadObserver = new DownloadChangeObserver();
		completeReceiver = new CompleteReceiver();
		// This broadcast fires for every finished DownloadManager request; CompleteReceiver
		// filters by downloadId.
		registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		// 底部搜索按钮
		LinearLayout layout = (LinearLayout) findViewById(R.id.searchlines);
		menu_operation = (LinearLayout) findViewById(R.id.menu_operation);

		// 搜索框输入内容
		eText = (EditText) findViewById(R.id.et_main_sousuo);

		rl_main_up = (RelativeLayout) findViewById(R.id.rl_main_up);
		rl_main_low = (RelativeLayout) findViewById(R.id.rl_main_low);

		// 搜索时的取消按钮
		tv_main_cancel = (TextView) findViewById(R.id.tv_main_cancel);
		// Leaves search mode: clears the query, reloads the full book list, redraws the grid and
		// swaps the search bar back to the top bar.
		tv_main_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isSearchDisplay = false;
				eText.setText("");
				CommonCache.allBooks = CommonCache.loadBooks();
				msgHandler.sendEmptyMessage(0);
				rl_main_low.setVisibility(View.INVISIBLE);
				rl_main_up.setVisibility(View.VISIBLE);

			}
		});
		bt_main_delete = (Button) findViewById(R.id.bt_main_delete);
		bt_main_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				eText.setText(null);
			}
		});

		ibtSearch = (RadioButton) findViewById(R.id.menu_botton_search);
		ibtCate = (RadioButton) findViewById(R.id.menu_botton_cate);
		ibtModify = (RadioButton) findViewById(R.id.menu_botton_modify);

		ibtBought = (RadioButton) findViewById(R.id.menu_top_bought);

		menu_selAll = (ImageButton) findViewById(R.id.menu_oper_selall_btn);
		menu_del = (ImageButton) findViewById(R.id.menu_oper_del_btn);
		menu_fin = (ImageButton) findViewById(R.id.menu_oper_fin_btn);

		// 获得当前版本号
		try {
			versionName = getVersionName();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// 检查版本更新并且提示用户进行升级操作
		if (App.getInstance().getIfUpdate()) {

			new Thread() {
				public void run() {
					Log.v("xxx", "当前为true----检查版本的线程----");
					checkVersion();
				}
			}.start();

		} else {
			Log.v("xxx", "----2-" + App.getInstance().getIfUpdate());
		}

		// Keeps the button's icon and text colour in step with its checked state; ibtModify below
		// follows the same pattern.
		ibtSearch
				.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							Drawable drawable = getResources().getDrawable(
									R.drawable.main_bottom_menu_shujia_press);
							ibtSearch.setCompoundDrawablesWithIntrinsicBounds(
									null, drawable, null, null);
							ibtSearch.setTextColor(getResources().getColor(
									R.color.color__main_Press));
						} else
						{
							Drawable drawable = getResources().getDrawable(
									R.drawable.main_bottom_menu_shujia);
							ibtSearch.setCompoundDrawablesWithIntrinsicBounds(
									null, drawable, null, null);
							ibtSearch.setTextColor(getResources().getColor(
									R.color.color__main_UnPress));
						}
					}
				});

		ibtSearch
				.setOnClickListener(new RadioButton.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});

		// Checked only after the listener is attached, so the pressed icon and colour are painted
		// at startup.
		ibtSearch.setChecked(true);

		// Opens the store with isBookLib. When this screen was reached from a download it finishes
		// itself; otherwise it passes isNormal and stays on the back stack.
		ibtCate.setOnClickListener(new RadioButton.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent bintent = new Intent(MainActivity.this,
						BookStoreActivity.class);
				bintent.putExtra("isBookLib", true);
				if (isFromDown) {
					finish();
				} else {
					bintent.putExtra("isNormal", true);

				}

				MainActivity.this.startActivity(bintent);
				MainActivity.this.overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);

			}
		});

		// Acts as a toggle by comparing counts: with 4 books and all 4 selected it clears the
		// selection, and with 2 of 4 selected it selects all.
		menu_selAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CommonCache.selectBooks.size() == CommonCache.allBooks
						.size()) {
					clearSelBook();
				} else {
					selectAllBook();
				}
			}
		});

		// Needs at least one selected book; otherwise it shows a toast. The confirmation dialog
		// shows the count, and removal happens only in ok().
		menu_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CommonCache.selectBooks.size() == 0) {
					Toast.makeText(getApplicationContext(), "请选择您要删除的图书",
							Toast.LENGTH_SHORT).show();
				} else {
					Alert.DialogCallback calback = new Alert.DialogCallback() {

						@SuppressLint("ShowToast")
						@Override
						public void ok() {
							for (Book book : CommonCache.selectBooks) {
								// Books with cover value yzdx or 21sj go through removeBook with
								// REMOVE_DONT_REMOVE; every other book uses REMOVE_FROM_DISK.
								if ("yzdx".equals(book.getBookCover())
										|| "21sj".equals(book.getBookCover())) {
									Library.Instance().removeBook(book,
											Library.REMOVE_DONT_REMOVE);
									continue;
								}
								// If the selected book has the downloading book's ISBN, the
								// download is torn down first. initData restores the stored id,
								// the request is removed from DownloadManager, the running flag
								// and path are cleared, and fresh Book objects replace choosedBook
								// and curDownloadBook so getView and the item click no longer
								// match the deleted book.
								if (thebook != null && thebook.getIsbn() != null) {
									if (book.getIsbn().equals(
											thebook.getIsbn())) {
										Log.v("xxx", "----删除正在下载的书----");
										initData();
										downloadManager.remove(downloadId);
										updateView();
										CommonCache.isDownloadRunning = false;
										thebook = null;
										path = null;
										downloadId = 0;
										CommonCache.choosedBook = new Book();
										CommonCache.curDownloadBook = new Book();
										Log
												.v("xxx", "新的Id："
														+ CommonCache.curDownloadBook
														.getMyId());
										Library.Instance().removeBook(book,
												Library.REMOVE_FROM_DISK);
									} else {
										Log.v(
												"xxx",
												"有书在下载，但没删正在下载的书");
										Library.Instance().removeBook(book,
												Library.REMOVE_FROM_DISK);
									}
								} else {
									Log.v("xxx", "----正常删除----");
									Library.Instance().removeBook(book,
											Library.REMOVE_FROM_DISK);
								}
							}
							// Reloads from storage after the removals, so the grid, the selection
							// and the item positions agree again.
							CommonCache.allBooks = CommonCache.loadBooks();
							CommonCache.selectBooks.clear();
							msgHandler.sendEmptyMessage(0);
						}

						@Override
						public void cancel() {

						}
					};

					Alert.confirm(MainActivity.this,
							"您确定删除所选的" + CommonCache.selectBooks.size()
									+ "本书吗?", calback);
				}

			}
		});
		// Leaves edit mode: clears the selection, hides the operation bar and re-enables the other
		// controls.
		menu_fin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearSelBook();
				menu_operation.setVisibility(View.GONE);
				showOthers(true);
			}
		});

		// Toggles edit mode and clears the selection each time. showOthers(false) disables
		// navigation while the delete bar is visible, so taps on the grid select books instead of
		// opening them.
		ibtModify.setOnClickListener(new RadioButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonCache.selectBooks.clear();
				msgHandler.sendEmptyMessage(0);
				if (menu_operation.getVisibility() == View.VISIBLE) {
					menu_operation.setVisibility(View.GONE);
					showOthers(true);
				} else {
					menu_operation.setVisibility(View.VISIBLE);
					showOthers(false);
				}
			}

		});

		ibtModify
				.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							Drawable drawable = getResources().getDrawable(
									R.drawable.main_bottom_menu_edit_press);
							ibtModify.setCompoundDrawablesWithIntrinsicBounds(
									null, drawable, null, null);
							ibtModify.setTextColor(getResources().getColor(
									R.color.color__main_Press));
						} else
						{
							Drawable drawable = getResources().getDrawable(
									R.drawable.main_bottom_menu_edit);
							ibtModify.setCompoundDrawablesWithIntrinsicBounds(
									null, drawable, null, null);
							ibtModify.setTextColor(getResources().getColor(
									R.color.color__main_UnPress));
						}
					}
				});

		// 精准搜索输入监听器
		eText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					if ("".equals(eText.getText().toString().trim())) {
						CommonCache.allBooks = CommonCache.loadBooks();
						msgHandler.sendEmptyMessage(0);
					} else {
						CommonCache.allBooks = CommonCache
								.SearchByBookName(eText.getText().toString()
										.trim());
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(eText.getWindowToken(), 0);
						msgHandler.sendEmptyMessage(0);
					}
					return true;
				}
				return false;
			}
		});
		// Same search as the key listener, triggered by the keyboard's search action instead of
		// the Enter key.
		eText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
												  KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							Log.v("xxx", "点击搜索");
							if ("".equals(eText.getText().toString().trim())) {
								CommonCache.allBooks = CommonCache.loadBooks();
								msgHandler.sendEmptyMessage(0);
							} else {
								CommonCache.allBooks = CommonCache
										.SearchByBookName(eText.getText().toString().trim());
								// 隐藏软键盘
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										eText.getWindowToken(), 0);
								msgHandler.sendEmptyMessage(0);
							}
							return true;
						} else {
							return false;
						}
					}
				});

		// Passes the fonts directory option to FileCombiner.mergeFontFile at every start.
		FileCombiner.mergeFontFile(getApplicationContext(),
				Paths.FontsDirectoryOption().getValue());

		// 初始化数据库
		if (SQLiteBooksDatabase.Instance() == null) {
			new SQLiteBooksDatabase(this, "READER");
		}
		app = FBReaderApp.Instance();
		SharedPreferences sharedPreferences = getSharedPreferences("share",
				MODE_PRIVATE);
		// First-run flag: commit writes false synchronously before initPreInstall, so the bundled
		// books are installed once per data store.
		boolean isFirstRun = sharedPreferences.getBoolean("isFirstRun", true);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (isFirstRun) {
			editor.putBoolean("isFirstRun", false);
			editor.commit();
			initPreInstall();
		}

		// When the launching intent has a search extra, allBooks is left as the caller set it
		// instead of being reloaded.
		String intentValue = getIntent().getStringExtra("search");
		if (intentValue == null) {
			// 设置图书列表的显示
			CommonCache.allBooks = CommonCache.loadBooks();
		}

		bshelf = (ImageView) findViewById(R.id.menu_top_bookshelf);
		// Toggles between the top bar and the search bar, with isSearchDisplay tracking which one
		// is shown.
		bshelf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isSearchDisplay) {
					isSearchDisplay = false;
					rl_main_up.setVisibility(View.VISIBLE);
					rl_main_low.setVisibility(View.INVISIBLE);
				} else {
					isSearchDisplay = true;
					rl_main_up.setVisibility(View.INVISIBLE);
					rl_main_low.setVisibility(View.VISIBLE);
				}
			}
		});

		ibtBought.setOnClickListener(new RadioButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent bintent = new Intent(MainActivity.this,
						BoughtActivity.class);
				MainActivity.this.startActivity(bintent);
				MainActivity.this.overridePendingTransition(
						android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		pcenter = (ImageView) findViewById(R.id.menu_top_percenter);
		pcenter.setOnClickListener(new RadioButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent bintent = new Intent(MainActivity.this,
						PercenterActivity.class);
				MainActivity.this.startActivity(bintent);
				MainActivity.this.overridePendingTransition(
						R.anim.push_right_out, R.anim.push_right_in);
			}
		});

		// The person-centre icon reflects the login state; onNewIntent repeats this so it updates
		// after a login elsewhere.
		if (CommonCache.curUserInfo.getIsLogin()) {
			pcenter.setBackgroundResource(R.drawable.menu_top_percenter_login);
		} else {
			pcenter.setBackgroundResource(R.drawable.menu_top_percenter);
		}

		GridView bookShelf = (GridView) findViewById(R.id.bookShelf);

		// Created after allBooks is loaded, because getCount reads that list's size.
		adapter = new ShlefAdapter();
		bookShelf.setAdapter(adapter);

		// Positions past the last book are empty slots, because getCount adds 5, and they are
		// ignored. In edit mode a tap toggles the book in selectBooks. Otherwise a book being
		// downloaded, or one with installtype 2, only shows a toast, and any other book opens the
		// reader with its path, name, ids and saved location.
		bookShelf.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int postion, long id) {
				// With 3 books the grid has 8 cells; positions 0 to 2 act and positions 3 to 7 do
				// nothing.
				if (postion <= CommonCache.allBooks.size() - 1) {
					Book selBook = CommonCache.allBooks.get(postion);
					if (selBook != null
							&& menu_operation.getVisibility() == View.VISIBLE) {
						if (CommonCache.selectBooks.contains(selBook)) {
							CommonCache.selectBooks.remove(selBook);
						} else {

							CommonCache.selectBooks.add(selBook);
						}
						msgHandler.sendEmptyMessage(0);
					} else {

						// String.valueOf turns a null URL on the current download into "null", so
						// a null there gives a failed match instead of an exception; selBook's own
						// URL is dereferenced directly.
						if ((CommonCache.isDownloadRunning && selBook
								.getFileUrl().equals(
										String.valueOf(CommonCache.curDownloadBook
												.getFileUrl())))
								|| selBook.getInstalltype() == 2) {
							Toast.makeText(getApplicationContext(),
									"正在下载，请稍等打开", Toast.LENGTH_LONG).show();
						} else {
							if (postion < CommonCache.allBooks.size()) {
								Intent bintent = new Intent(MainActivity.this,
										FBReader.class);

								// An empty endbook sets CommonCache.isEndBook false, and any other
								// value sets it true, for the reader to read.
								if (CommonCache.allBooks.get(postion)
										.getEndbook().equals("")) {
									CommonCache.isEndBook = false;
								} else {
									CommonCache.isEndBook = true;
								}
								bintent.putExtra("BookPath",
										CommonCache.allBooks.get(postion)
												.getFileUrl());
								Log.v(
										"xxx",
										"传递的路径 : "
												+ CommonCache.allBooks.get(
														postion).getFileUrl());
								bintent
										.putExtra("BookName",
												CommonCache.allBooks.get(
														postion).getBookname());
								bintent.putExtra("bookId",
										CommonCache.allBooks.get(postion)
												.getMyId());
								bintent.putExtra("location",
										CommonCache.allBooks.get(postion)
												.getLcation());
								bintent.putExtra("ServerBookId",
										CommonCache.allBooks.get(postion)
												.getServerBookId());
								MainActivity.this.startActivity(bintent);
							}
						}
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		Log.v("xxx",
				"isDownloadRunning : " + CommonCache.isDownloadRunning);
		if (CommonCache.curUserInfo.getIsLogin() && thebook != null) {
			Log.v("xxx", "已登录");
			String userid = CommonCache.curUserInfo.getUserId();
			if (thebook.getEndbook().equals("")) {
				path = "/yanshangBookTry/";
			} else {
				path = "/yanshangBook/" + userid + "/book/";
			}
			Log.v("xxx", path);
			if (CommonCache.isDownloadRunning) {
				Log.v("xxx", "down -0");
				if (serviceisWorked() && downLoadService != null) {
					downLoadService.downLoadBook(fileUrl, path,
							thebook.getPartbook());
				} else {
					// Unbinding and binding again makes onServiceConnected fire anew, and MyConn
					// starts the download there when isFromDown and thebook are set.
					unbindService(myConn);
					Intent intent = new Intent(this, DownLoadService.class);
					bindService(intent, myConn, Context.BIND_AUTO_CREATE);
				}
			}
		} else if (!CommonCache.curUserInfo.getIsLogin() && thebook != null) {
			Log.v("xxx", "未登录");
			path = "/yanshangBookTry/";
			Log.v("xxx", path);
			if (CommonCache.isDownloadRunning) {
				if (serviceisWorked() && downLoadService != null) {
					downLoadService.downLoadBook(fileUrl, path,
							thebook.getPartbook());
				} else {
					unbindService(myConn);
					Intent intent = new Intent(this, DownLoadService.class);
					bindService(intent, myConn, Context.BIND_AUTO_CREATE);
				}
			}
		}
		ibtSearch.setChecked(true);
		// Runs on every resume, so reading positions come from the server whenever the shelf is
		// shown.
		getReadProgress();
		super.onResume();
	}

	/**
	 * 获取阅读进度
	 */
	private void getReadProgress() {
		new Thread() {
			public void run() {
				// The request runs on its own thread; the positions are applied on the main thread.
				final String responseStr = CustomerHttpClient.get(URLConfig.user_read_reading_progress + "?" + CommonCache.getUidUrlStr());
				runOnUiThread(new Runnable() {
					public void run() {
						if(StringUtil.isNotBlankAndEmpty(responseStr)) {
							List<ChartDataBean> chartDataList = null;
							try {
								JSONArray jsonArray = new JSONArray(responseStr);
								if(jsonArray != null && jsonArray.length() > 0) {
									chartDataList = new ArrayList<ChartDataBean>();
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jsonObject = jsonArray.optJSONObject(i);
										if(jsonObject != null) {
											ChartDataBean chartDataBean = new ChartDataBean();
											chartDataBean.setId(jsonObject.optString("id"));
											chartDataBean.setValue(jsonObject.optString("location"));
											chartDataList.add(chartDataBean);
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
			
							// Nothing is applied when parsing produced no entries or the shelf is
							// empty.
							if(chartDataList == null || chartDataList.size() <= 0 
									|| CommonCache.allBooks == null || CommonCache.allBooks.size() <= 0) {
								return;
							}
			
							for (int i = 0; i < CommonCache.allBooks.size(); i++) {
								for (int j = 0; j < chartDataList.size(); j++) {
									if(CommonCache.allBooks.get(i).getMyId() 
											== Long.parseLong(chartDataList.get(j).getId())) {
										CommonCache.allBooks.get(i).setLcation(chartDataList.get(j).getValue());
									}
								}
							}
			
						}
					}
				});
			}
		}.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v("xxx", "onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(myConn);
		Log.v("xxx", "MainActivity----onDestroy");
	}

	/**
	 * Selects every book only while the edit bar is visible and the shelf is non-empty; otherwise
	 * the selection is left cleared and no redraw is posted.
	 */
	public void selectAllBook() {

		CommonCache.selectBooks.clear();
		if (menu_operation.getVisibility() == View.VISIBLE
				&& CommonCache.allBooks.size() > 0) {
			for (Book mbook : CommonCache.allBooks) {
				CommonCache.selectBooks.add(mbook);
			}
			msgHandler.sendEmptyMessage(0);
		} else {

		}

	}

	/**
	 * Empties the selection and redraws so the check marks disappear.
	 */
	public void clearSelBook() {
		CommonCache.selectBooks.clear();
		msgHandler.sendEmptyMessage(0);
	}

	/**
	 * Reads the default display's metrics into the static screenWidth.
	 */
	public void getScreenWidth() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		MainActivity.screenWidth = metrics.widthPixels;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (CommonCache.isCated) {
				CommonCache.isCated = false;
				Intent bintent = new Intent(MainActivity.this,
						MainCateActivity.class);
				MainActivity.this.startActivity(bintent);
			} else {// 隐藏键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(eText.getWindowToken(), 0);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder
						.setMessage("你确定退出吗？")
						.setCancelable(false)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

										// Confirming exit re-arms the update prompt for the next
										// launch, deletes the cached BookList file, cancels and
										// removes an unfinished download's book, sends the user to
										// the home screen and calls App.exit.
										App.getInstance().setIfUpdate(true);
										FileTools fileTools = new FileTools(getApplicationContext());
										File file =new File(fileTools.DirPath,"BookList");
										if(file.exists()){
											
											Log.v("xxx", "删除图书列表");
											fileTools.deleteFile(file);
										}
									
										if (thebook != null
												&& CommonCache.isDownloadRunning) {
											Log.v("xxx", "删除数据库本书的记录");
											initData();
											downloadManager.remove(downloadId);
											updateView();
											unregisterReceiver(completeReceiver);
											Library.Instance().removeBook(
													thebook,
													Library.REMOVE_FROM_DISK);
										}
										CommonCache.isDownloadRunning = false;
										Intent intent = new Intent(
												Intent.ACTION_MAIN);
										intent
												.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent
												.addCategory(Intent.CATEGORY_HOME);
										MainActivity.this.startActivity(intent);
										App.exit();

									}
								})
						.setNegativeButton("返回",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();

				result = true;
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Builds four 3D rotations, each 1000 ms, pivoting on the screen centre and keeping their end
	 * state: a left pair turning 0 to -90 then 90 to 0, and a right pair turning 0 to 90 then -90
	 * to 0.
	 */
	public void initAnimation() {

		new DisplayMetrics();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int mCenterX = dm.widthPixels / 2;
		int mCenterY = dm.heightPixels / 2;
		int duration = 1000;
		
		// 向左旋转
		Rotate3dAnimation lQuest1Animation = new Rotate3dAnimation(0,-90,mCenterX,mCenterY);

		// 动画完成后，保持完成时的状态
		lQuest1Animation.setFillAfter(true);
		lQuest1Animation.setDuration(duration);

		Rotate3dAnimation lQuest2Animation = new Rotate3dAnimation(90,0,mCenterX,mCenterY);
		
		// 动画完成后，保持完成时的状态
		lQuest2Animation.setFillAfter(true);
		lQuest2Animation.setDuration(duration);
		
		// 向右旋转
		Rotate3dAnimation rQuest1Animation = new Rotate3dAnimation(0, 90,mCenterX,mCenterY);
		// 动画完成后，保持完成时的状态
		rQuest1Animation.setFillAfter(true);
		rQuest1Animation.setDuration(duration);

		Rotate3dAnimation rQuest2Animation = new Rotate3dAnimation(-90,0,mCenterX,mCenterY);
		
		// 动画完成后，保持完成时的状态
		rQuest2Animation.setFillAfter(true);
		rQuest2Animation.setDuration(duration);
		

	}

	/**
	 * Deletes the "book" folder on external storage, then registers two bundled books. The same
	 * CommonCache.toBeDoneBook object is refilled for each one, so every field must be set before
	 * its createBookForFile call reads it. The list is reloaded at the end so the grid shows both
	 * books.
	 */
	public void initPreInstall() {
		try {
			Utils.deleteAll(new File(Environment.getExternalStorageDirectory()
					+ "/book"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		CommonCache.toBeDoneBook.setInstalltype(1);
		CommonCache.toBeDoneBook.setFileUrl("data/help/yzdx.epub");
		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.cover_yzdx);
		Drawable drawable = new BitmapDrawable(bitmap);
		CommonCache.toBeDoneBook.setCoverData(drawable);
		CommonCache.toBeDoneBook.setCover("yzdx");
		CommonCache.toBeDoneBook.setCoverUrl("yzdx");
		CommonCache.toBeDoneBook.setBookCover("yzdx");
		CommonCache.toBeDoneBook.setMaxCoverData(drawable);
		CommonCache.toBeDoneBook.setBookname("医治的心");
		CommonCache.toBeDoneBook.setType("心理学");
		CommonCache.toBeDoneBook.setLocalUserId("0");
		CommonCache.toBeDoneBook.setServerBookId("5477");
		CommonCache.createBookForFile(ZLFile
				.createFileByPath(CommonCache.toBeDoneBook.getFileUrl()));

		CommonCache.toBeDoneBook.setInstalltype(1);
		CommonCache.toBeDoneBook.setFileUrl("data/help/21sj.epub");
		bitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.shb_zx);
		drawable = new BitmapDrawable(bitmap);
		CommonCache.toBeDoneBook.setCoverData(drawable);
		CommonCache.toBeDoneBook.setMaxCoverData(drawable);
		CommonCache.toBeDoneBook.setBookname("时寒冰说");
		CommonCache.toBeDoneBook.setCover("21sj");
		CommonCache.toBeDoneBook.setCoverUrl("21sj");
		CommonCache.toBeDoneBook.setBookCover("21sj");
		CommonCache.toBeDoneBook.setType("经济金融");
		CommonCache.toBeDoneBook.setLocalUserId("0");
		CommonCache.toBeDoneBook.setServerBookId("7757");
		CommonCache.createBookForFile(ZLFile
				.createFileByPath(CommonCache.toBeDoneBook.getFileUrl()));

		CommonCache.allBooks = CommonCache.loadBooks();
		msgHandler.sendEmptyMessage(0);
	}

	/**
	 * Flags 0 ask only for basic package info, which includes versionName.
	 */
	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是你当前类的包名，0代表是获取版本信息
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		String version = packInfo.versionName;
		return version;
	}

	/**
	 * 检查服务器版本，有新版本时通知提示升级
	 * 
	 */
	public void checkVersion() {
		Log.v("xxx", "----checkVersion----");

		VersonDownloader.getInstance().checkNewVersion();
		Log.v("xxx", "获取服务器版本：    "
				+ VersonDownloader.getInstance().getDownloadVersion());
		Log.v("xxx", "当前版本号：    " + versionName);
		Log.v("xxx", VersonDownloader.getInstance().isUpdate() + "");

		if (VersonDownloader.getInstance().isUpdate()) {
			mHandler.obtainMessage(CHECK_VERSION).sendToTarget();
			Log.v("xxx", "----发送消息 Message----");
		} else {
			Log
					.v("xxx",
							"最新版。。。。。。。。。。。。。");
		}

	}

	/**
	 * getIfUpdate is checked again on the main thread, so the dialog is not raised if the flag
	 * changed while the check ran.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_VERSION:
				Log.v("xxx", "----handle----");
				Log.v("xxx","---1--"+App.getInstance().getIfUpdate() );
				if(App.getInstance().getIfUpdate()){
					raiseUpdate();
				}
				else{
					Log.v("xxx","----2-"+App.getInstance().getIfUpdate() );
				}
				
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 创建对话框提醒用户进行升级操作
	 */
	public void raiseUpdate() {

		View view = LayoutInflater.from(this).inflate(R.layout.dialog_version2, null);

		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCancelable(false);
		dialog.show();

		Window window = dialog.getWindow();

		WindowManager wm = (WindowManager)getApplicationContext()
		.getSystemService(Context.WINDOW_SERVICE);

		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		Log.v("xxx", "屏幕宽度："+width);
		Log.v("xxx", "屏幕高度："+height);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				width-100,ViewGroup.LayoutParams.WRAP_CONTENT);

		window.setContentView(view, params);

		TextView textView=(TextView)view.findViewById(R.id.tv_dialog_msg);
		textView.setText(VersonDownloader.getInstance().getDownloadMsg());
		
		Button button_yes = (Button) view
				.findViewById(R.id.bt_dialog_yes_version);
		button_yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new DownNewVersionTask().execute(VersonDownloader.getInstance().getDownloadUrl());
			}
		});

		Button button_no = (Button) view
				.findViewById(R.id.bt_dialog_no_version);
		button_no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				App.getInstance().setIfUpdate(false);
				Log.v("xxx", "--点击取消--"+App.getInstance().getIfUpdate());
				dialog.dismiss();

			}
		});
	}

	/**
	 * Accepts the downloaded package only if it parses, carries signatures and declares this app's
	 * package name. The installed app's signature array must then equal the archive's element by
	 * element in the same order. An unreadable archive or a missing installed package gives false.
	 */
	static boolean isSignedLikeThisApp(Context context, File apk) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			return installed.signatures != null
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Hands the file to the system package installer through ACTION_VIEW with the package-archive
	 * MIME type.
	 */
	public void upgrade(String apkFullName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkFullName)),
				"application/vnd.android.package-archive");
		startActivity(intent);

	}

	/**
	 * 下载新版本的任务
	 * 
	 */
	class DownNewVersionTask extends AsyncTask<String, Integer, Integer> {

		ProgressDialog upgradePbarBar = null;

		File newFile=null;
		@Override
		protected void onPreExecute() {
			upgradePbarBar = new ProgressDialog(MainActivity.this);
			upgradePbarBar.setTitle("正在下载");
			upgradePbarBar.setMessage("请稍候...");
			upgradePbarBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			upgradePbarBar.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			String localPath = Environment.getExternalStorageDirectory()
					+ File.separator + "book" + File.separator + "bbbvip_"
					+ VersonDownloader.getInstance().getVersion() + ".apk";
			// HttpUtils.downLoadFile returns null on failure; onPostExecute turns that into result
			// 1.
			newFile = HttpUtils.downLoadFile(localPath, params[0]);
			
			// The task reports 1 when nothing was downloaded; a downloaded file must still pass
			// the signature check.
			return newFile == null ? 1 : 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Uses the first progress value as the dialog's maximum.
			upgradePbarBar.setMax(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {

			upgradePbarBar.dismiss();
			// A successful download still has to pass isSignedLikeThisApp; a mismatched file is
			// deleted with a failure toast, and a matching one is opened in the installer.
			if (result == 0) {
				if(newFile!=null&&newFile.exists()&&!isSignedLikeThisApp(MainActivity.this, newFile)){
					// A duration of 0 equals Toast.LENGTH_SHORT.
					Toast.makeText(getApplicationContext(), "下载新版本失败", 0).show();
					newFile.delete();
				} else if(newFile!=null&&newFile.exists()){
					Toast.makeText(getApplicationContext(), "下载新版本成功", 0).show();
					Log.e("OpenFile", newFile.getName());
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(newFile),  "application/vnd.android.package-archive");
					startActivity(intent);
				}
			} else {
				Toast.makeText(getApplicationContext(), "下载新版本失败", 0).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 监听下载内容变化，刷新下载进度
	 */
	class DownloadChangeObserver extends ContentObserver {

		public DownloadChangeObserver() {

			super(msgHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			updateView();
		}

	}

	// 下载完成后保存图书
	class CompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String userid = CommonCache.curUserInfo.getUserId();
			long completeDownloadId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (completeDownloadId == downloadId) {
				initData();
				updateView();
				// The book is registered only after a finished download, not on failure or cancel.
				if (downloadManagerPro.getStatusById(downloadId) == DownloadManager.STATUS_SUCCESSFUL) {
					Log.v("xxx", "downloadManager : complete");
					Log.v("xxx", "path : " + path);

					if (thebook != null) {
						if (thebook.getEndbook().equals("")) {
							ZLFile.createFileByPath(Environment
									.getExternalStorageDirectory()
									+ path
									+ thebook.getPartbook());
						} else {
							ZLFile.createFileByPath(Environment
									.getExternalStorageDirectory()
									+ "/yanshangBook/"
									+ userid
									+ "/book/" + thebook.getPartbook());
						}
						saveBook(thebook, path);
						thebook = null;
						path = null;
						downloadId = 0;
						CommonCache.choosedBook = new Book();
						CommonCache.curDownloadBook = new Book();
						Log.v("xxx", "新的Id："
								+ CommonCache.curDownloadBook.getMyId());
						CommonCache.isDownloadRunning = false;
						Log.v("xxx", "isDownloadRunning : "
								+ CommonCache.isDownloadRunning);
						msgHandler.sendEmptyMessage(0);
					}
				}
			}
		}
	}

	/**
	 * 下载利用到的Service
	 * 
	 */
	class MyConn implements ServiceConnection {

		// 绑定成功
		public void onServiceConnected(ComponentName name, IBinder service) {

			// 向下转型得到DownLoadService.DownLoadBinder
			downLoadService = ((DownLoadService.DownLoadBinder) service)
					.getService();
			downLoadService
					.setOnDownLoadProgressListener(new DownLoadService.OnDownLoadProgressListener() {
						@Override
						public void onDownLoadProgress(int progress,
								int what) {
							adapter.notifyDataSetChanged();
							if (what != -1) {
								msgHandler.sendEmptyMessage(what);
							}
						}
					});
			if (CommonCache.isDownloadRunning && isFromDown && thebook != null) {
				downLoadService.downLoadBook(fileUrl, MainActivity.path,
						thebook.getPartbook());
			}
		}

		// 断开连接
		public void onServiceDisconnected(ComponentName name) {

		}

	}

	/**
	 * 书籍列表数据适配器
	 * 
	 */
	class ShlefAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return CommonCache.allBooks.size() + 5;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void deleteBook() {

		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {

			View view = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.bookshelf_item, null);
			TextView coverView = (TextView) view.findViewById(R.id.imageView1);
			ImageView imageView = (ImageView) view.findViewById(R.id.flag);

			ImageView bookSelView = (ImageView) view
					.findViewById(R.id.sel_flag);

			ProgressBar pBar = (ProgressBar) view.findViewById(R.id.pbar);

			// 当前位置有书则显示图书，否则显示空位
			if (CommonCache.allBooks.size() > position) {
				if ("yzdx".equals(CommonCache.allBooks.get(position).getBookCover())) {
					coverView.setBackgroundResource(R.drawable.cover_yzdx);
					pBar.setVisibility(View.INVISIBLE);
					if (CommonCache.selectBooks.size() > 0) {
						for (Book nbook : CommonCache.selectBooks) {
							if (nbook != null && CommonCache.allBooks.get(position).getBookname()
									.equalsIgnoreCase(nbook.getBookname())) {

								bookSelView.setVisibility(View.VISIBLE);
								break;

							}
						}
					}
				} else if ("21sj".equals(CommonCache.allBooks.get(position)
						.getBookCover())) {
					coverView.setBackgroundResource(R.drawable.shb_zx);
					pBar.setVisibility(View.INVISIBLE);
					if (CommonCache.selectBooks.size() > 0) {
						for (Book nbook : CommonCache.selectBooks) {
							if (CommonCache.allBooks.get(position).getBookname()
									.equalsIgnoreCase(nbook.getBookname())) {
								bookSelView.setVisibility(View.VISIBLE);
							}
						}
					}
				} else {

					Book selBook = CommonCache.allBooks.get(position);

					if ((CommonCache.isDownloadRunning && selBook.getBookname()
							.equals(
									String.valueOf(CommonCache.curDownloadBook.getBookname())))) {
						pBar.setVisibility(View.VISIBLE);
						pBar.setProgress(CommonCache.curDownloadBook
								.getProgress());

						Log.d("xxx",
								"progress1"
										+ CommonCache.curDownloadBook
												.getProgress());
					} else {
						if (selBook.getInstalltype() == 2) {
							Log
									.v(
											"xxx",
											"progress2"
													+ CommonCache.curDownloadBook
															.getProgress());
							pBar.setVisibility(View.VISIBLE);
							pBar.setProgress(CommonCache.curDownloadBook
									.getProgress());
						} else {
							pBar.setVisibility(View.INVISIBLE);
						}
					}

					File file = new File(selBook.getBookCover());
					if (file.exists()) {
						selBook.setBookCoverData(Drawable
								.createFromPath(selBook.getBookCover()));
					}
					coverView.setBackgroundDrawable(selBook.getBookCoverData());
					if (selBook.getEndbook() == null||"".equals(selBook.getEndbook())) {
						imageView.setVisibility(View.VISIBLE);
					}else {
						imageView.setVisibility(View.INVISIBLE);
					}
					if (selBook != null && CommonCache.selectBooks.size() > 0) {
						for (Book nbook : CommonCache.selectBooks) {
							if (selBook.getBookname().equalsIgnoreCase(
									nbook.getBookname())) {

								bookSelView.setVisibility(View.VISIBLE);
								break;

							}
						}
					}
				}
			} else {
				bookSelView.setVisibility(View.INVISIBLE);
				pBar.setVisibility(View.INVISIBLE);
				imageView.setVisibility(View.INVISIBLE);
				coverView.setClickable(false);
				coverView.setVisibility(View.INVISIBLE);

			}

			return view;
		}

	}

	/**
	 * 开始下载
	 * 
	 * @param url
	 * @param path
	 * @param name
	 */
	@SuppressLint("NewApi")
	public void downLoadBook(String url, String path, String name) {
		// Proceeds only while a download is flagged as running. It reloads the list and takes the
		// first book with installtype 2 whose myId differs from curDownloadBook's, and returns
		// quietly if none exists. That book becomes the current download, and a hidden
		// DownloadManager request writes it to path/name in public external storage. The new id is
		// saved to preferences so initData can restore it.
		Log.v("xxx", "down -1");
		CommonCache.allBooks = CommonCache.loadBooks();
		if (!CommonCache.isDownloadRunning) {
			Log.v("xxx", "down -x");
			return;
		}
		Log.v("xxx", "down -2");
		Log.v("xxx", "MyId : " + CommonCache.curDownloadBook.getMyId());
		// 查找下一本待下载的图书
		Book nextBook = null;
		for (Book book : CommonCache.allBooks) {
			Log.v("xxx", "book.getId : " + book.getId());
			if (book.getInstalltype() == 2
					&& book.getMyId() != CommonCache.curDownloadBook.getMyId()) {
				nextBook = book;
				break;
			}
		}
		if (nextBook == null) {
			return;
		}
		CommonCache.curDownloadBook = nextBook;
		msgHandler.sendEmptyMessage(111);

		Log.v("xxx", "downloadManager : " + "开始下载");
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setVisibleInDownloadsUi(false);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		request.setDestinationInExternalPublicDir(path, name);
		downloadId = downloadManager.enqueue(request);
		Log.v("xxx", "downloadId : " + downloadId);
		PreferencesUtils.putLong(this, KEY_NAME_DOWNLOAD_ID, downloadId);
		updateView();
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void updateView() {
		int[] bytesAndStatus = downloadManagerPro.getBytesAndStatus(downloadId);
		msgHandler.sendMessage(msgHandler.obtainMessage(100, bytesAndStatus[0],
				bytesAndStatus[1], bytesAndStatus[2]));
	}

	/**
	 * Restores the last enqueued id from preferences, so remove and status queries target that
	 * request, then posts its current status.
	 */
	private void initData() {
		Log.v("xxx", "-----initData----");
		downloadId = PreferencesUtils.getLong(this, KEY_NAME_DOWNLOAD_ID);
		Log.v("xxx", "downloadId : " + downloadId);
		updateView();
	}

	/**
	 * Sizes of zero or below give "0M"; otherwise the largest fitting unit is used with up to two
	 * decimals. For example, 1572864 gives "1.5M", 2048 gives "2K" and 500 gives "500B".
	 */
	public static CharSequence getAppSize(long size) {
		if (size <= 0) {
			return "0M";
		}
		if (size >= MB_2_BYTE) {
			return new StringBuilder(16).append(
					DOUBLE_DECIMAL_FORMAT.format((double) size / MB_2_BYTE))
					.append("M");
		} else if (size >= KB_2_BYTE) {
			return new StringBuilder(16).append(
					DOUBLE_DECIMAL_FORMAT.format((double) size / KB_2_BYTE))
					.append("K");
		} else {
			return new StringBuilder(16).append(size).append("B").toString();
		}
	}

	/**
	 * Clamps to 0 when either value is not positive and to 100 when progress exceeds max.
	 * Otherwise the cast truncates, so 250 of 1000 gives "25%" and 999 of 1000 gives "99%".
	 */
	public static String getNotiPercent(long progress, long max) {
		int rate;
		if (progress <= 0 || max <= 0) {
			rate = 0;
		} else if (progress > max) {
			rate = 100;
		} else {
			rate = (int) (((double) progress / max) * 100);
		}

		return new StringBuilder(16).append(rate).append("%").toString();
	}

	/**
	 * Same clamping and truncation as getNotiPercent, returned as an int for the progress bar and
	 * the 60-percent test in msgHandler.
	 */
	public static int getNotiPercent2(long progress, long max) {
		int rate;
		if (progress <= 0 || max <= 0) {
			rate = 0;
		} else if (progress > max) {
			rate = 100;
		} else {
			rate = (int) (((double) progress / max) * 100);
		}
		return rate;
	}

	/**
	 * Pending, running and paused all count as still in progress, so msgHandler case 100 keeps
	 * updating the bar for them.
	 */
	public static boolean isDownloading(int downloadManagerStatus) {
		return downloadManagerStatus == DownloadManager.STATUS_RUNNING
				|| downloadManagerStatus == DownloadManager.STATUS_PAUSED
				|| downloadManagerStatus == DownloadManager.STATUS_PENDING;
	}

	/**
	 * 将信息注册到数据库
	 * 
	 */
	static void saveBook(Book book, String bookpath) {
		CommonCache.curUserInfo.getUserId();
		book.setMyIsSaved(false);
		book.setInstalltype(3);
		book.setFileUrl(Environment.getExternalStorageDirectory() + path
				+ book.getPartbook());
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

		book.save();
		CommonCache.allBooks = CommonCache.loadBooks();

	}

	public void DoIt() {
		Log.v("xxx", "doit");
	}

	/**
	 * 判断Service是否执行
	 */
	public boolean serviceisWorked() {
		ActivityManager myManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService = myManager
				.getRunningServices(30);
		for (int i = 0; i < runningService.size(); i++) {
			if (runningService.get(i).service.getClassName().toString()
					.equals("com.soltazo.android.main.DownLoadService")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Enables or disables the navigation controls as a group so edit mode cannot be left by
	 * switching screens. Showing them also re-checks the shelf tab, which repaints its pressed
	 * icon.
	 */
	public void showOthers(boolean ishow) {
		if (ishow) {
			pcenter.setEnabled(true);
			tv_main_cancel.setEnabled(true);
			ibtSearch.setEnabled(true);
			ibtCate.setEnabled(true);
			ibtBought.setEnabled(true);
			bshelf.setEnabled(true);
			ibtSearch.setChecked(true);

		} else {
			pcenter.setEnabled(false);
			tv_main_cancel.setEnabled(false);
			ibtSearch.setEnabled(false);
			ibtCate.setEnabled(false);
			ibtBought.setEnabled(false);
			bshelf.setEnabled(false);
		}

	}
}
