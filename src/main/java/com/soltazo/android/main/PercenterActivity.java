/*
 * Runs the user-centre screen. It shows register/login or modify/logout actions according to
 * CommonCache.curUserInfo, and opens info pages in UserWebActivity. Worker threads do the network
 * work and report back to the UI thread through msgHandler. Logout calls the logout URL, resets
 * curUserInfo and posts message 0, which toasts and returns to MainActivity. The update check asks
 * VersonDownloader; on a newer version it posts CHECK_VERSION, raiseUpdate shows a dialog, and
 * accepting runs DownNewVersionTask. That task downloads the APK, checks its signature against
 * this app through MainActivity.isSignedLikeThisApp and opens the package installer.
 */
package com.soltazo.android.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.soltazo.android.cache.CommonCache;
import com.soltazo.android.cache.URLConfig;
import com.soltazo.android.entity.UserInfo;
import com.soltazo.android.utils.CustomerHttpClient;
import com.soltazo.android.utils.FileTools;
import com.soltazo.android.utils.StringUtil;
import com.soltazo.android.utils.VersonDownloader;
import com.soltazo.reader.util.HttpUtils;

import java.io.File;

import org.json.JSONObject;

//用户中心
public class PercenterActivity extends Activity {

	final Activity context = this;
	TextView regBtn = null;
	TextView regLoginBtn = null;

	String curVersion = "";
	/**
	 * Must stay distinct from the other codes msgHandler switches on: 0, 4 and 5.
	 */
	private final static byte CHECK_VERSION = 1;

	private TextView reader_history_tv;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, the
	 * main thread, so messages posted from worker threads are handled where UI calls are allowed.
	 * Codes: 0 logout finished, 1 update available, 4 network failure toast, 5 login required.
	 */
	private final Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast toast = null;
			switch (msg.what) {
			case CHECK_VERSION:
				// The flag is set true by tapping the version entry and false by the dialog's "no"
				// button, so the dialog appears only while it is true.
				if (App.getInstance().getIfUpdate()) {
					raiseUpdate();
				}
				break;
			case 0:// 注销
				toast = Toast.makeText(getApplicationContext(), "注销成功", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				backToMain();
				break;
			case 5: // 登录
				Toast.makeText(getApplicationContext(), "请您先登录", Toast.LENGTH_SHORT).show();
				// Records 5 as the return type before opening login; the login button bound in
				// onNewIntent records 0, and the one bound in onCreate leaves the value unchanged.
				CommonCache.returnType = 5;
				toLogin();
				break;
			case 4:
				Toast.makeText(getApplicationContext(), "找回失败，网络异常，请重新再试",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Re-reads the login state and rebinds both buttons' text and listeners, so coming back after
	 * login or logout shows the matching actions. This repeats the block in onCreate, so a change
	 * to one must be mirrored in the other.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		regBtn = (TextView) findViewById(R.id.percenter_reg_btn);
		regLoginBtn = (TextView) findViewById(R.id.percenter_login_btn);
		if (CommonCache.curUserInfo.getIsLogin()) {
			regBtn.setText("修改账号信息");
			regBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toModifyAcct();
				}
			});
			regLoginBtn.setText("注销 " + CommonCache.curUserInfo.getUserName());
			regLoginBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the local "BookList" file under FileTools.DirPath, if present,
					// before the network logout starts.
					FileTools f = new FileTools(getApplicationContext());
					File file = new File(f.DirPath, "BookList");
					if (file.exists()) {
						f.deleteFile(file);
					}
					// logout does blocking HTTP through CustomerHttpClient, so it runs off the UI
					// thread and reports back through msgHandler.
					new Thread() {
						public void run() {
							logout(false);
						}
					}.start();
				}
			});
		} else {
			regBtn.setText("注册");
			regBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toReg();
				}
			});
			regLoginBtn.setText("登录");
			regLoginBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonCache.returnType = 0;
					toLogin();
				}
			});
		}// else
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.per_center);

		App.getInstance().addActivity(this);

		ImageButton ibtn = (ImageButton) findViewById(R.id.menu_top_percenter_back);

		ibtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToMain();
			}
		});
		
		reader_history_tv=(TextView) findViewById(R.id.reader_history_tv);
		reader_history_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(context,ReadHistoryActivity.class);
				startActivity(intent);
			}
		});
		//判断用户是否有登录,如果登录了，阅读记录就显示，否则就不显示
		if (StringUtil.isNotBlankAndEmpty(CommonCache.curUserInfo.getUserId())&& !CommonCache.curUserInfo.getUserId().equals("0")) {
			reader_history_tv.setVisibility(View.VISIBLE);
		}else{
			reader_history_tv.setVisibility(View.GONE);
		}
		

		regBtn = (TextView) findViewById(R.id.percenter_reg_btn);
		regLoginBtn = (TextView) findViewById(R.id.percenter_login_btn);
		if (CommonCache.curUserInfo.getIsLogin()) {
			regBtn.setText("修改账号信息");
			regBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toModifyAcct();
				}
			});
			regLoginBtn.setText("注销 " + CommonCache.curUserInfo.getUserName());
			regLoginBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FileTools f = new FileTools(getApplicationContext());
					File file = new File(f.DirPath, "BookList");
					if (file.exists()) {
						f.deleteFile(file);
					}
					new Thread() {
						public void run() {
							logout(false);
						}
					}.start();

				}
			});
		} else {
			regBtn.setText("注册");
			regBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toReg();
				}
			});
			regLoginBtn.setText("登录");
			regLoginBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toLogin();
				}
			});
		}

		/* 激活充值卡 */
		TextView activeCardBtn = (TextView) findViewById(R.id.percenter_active_card);
		activeCardBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (CommonCache.curUserInfo.getIsLogin()) {
					// The activation page gets the user id as a uid query parameter. A logged-out
					// user instead triggers message 5, which toasts and opens login.
					toWeb(URLConfig.user_Center_ActiveCard + "?uid="
							+ CommonCache.curUserInfo.getUserId(), "激活充值卡");
				} else {
					msgHandler.sendEmptyMessage(5);
				}
			}
		});

		/* 关于我们 */
		TextView aboutUSBtn = (TextView) findViewById(R.id.percenter_about_us);
		aboutUSBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toWeb(URLConfig.user_Center_AboutUs + "?"
						+ CommonCache.getUidUrlStr(), "关于我们");
			}
		});

		/* 帮助中心 */
		TextView helpBtn = (TextView) findViewById(R.id.percenter_help);
		helpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toWeb(URLConfig.user_Center_Help + "?"
						+ CommonCache.getUidUrlStr(), "帮助中心");
			}
		});

		/* 意见反馈 */
		TextView feedBackBtn = (TextView) findViewById(R.id.percenter_yijian);
		feedBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toWeb(URLConfig.user_Center_FeedBack + "?"
						+ CommonCache.getUidUrlStr(), "意见反馈");
			}
		});

		/* 推荐精品应用 */
		TextView tv_tuijian = (TextView) findViewById(R.id.percenter_tuijian);
		tv_tuijian.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toWeb(URLConfig.user_Center_Rec + "?"
						+ CommonCache.getUidUrlStr(), "推荐精品应用");
			}
		});

		/* 检查更新 */
		final TextView tv_version = (TextView) findViewById(R.id.bt_version);
		// If getVersionName throws, both the label text and the click listener are skipped,
		// leaving the version entry inert.
		try {
			curVersion = getVersionName(); /* 获取当前版本号 */
			tv_version.setText("检查更新 ( 当前版本v" + curVersion + ")");

			tv_version.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Set before the check so that a CHECK_VERSION result passes the flag test in
					// msgHandler and shows the dialog.
					App.getInstance().setIfUpdate(true);

					try {
						checkVersion(); /* 检查新版本 */
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}//oncreate()

	public void toWeb(String url, String title) {
		Intent bintent = new Intent(getApplicationContext(), UserWebActivity.class);
		bintent.putExtra("webUrl", url);
		bintent.putExtra("webTitle", title);
		startActivity(bintent);
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	}

	public void toReg() {
		Intent bintent = new Intent(getApplicationContext(),
				UserRegActivity.class);
		startActivity(bintent);
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	}

	public void toLogin() {
		Intent bintent = new Intent(getApplicationContext(),
				UserLoginActivity.class);
		startActivity(bintent);
	}

	public void toModifyAcct() {
		Intent bintent = new Intent(getApplicationContext(),
				UserModifyIDActivity.class);
		startActivity(bintent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Starts MainActivity without finishing this activity.
	 */
	public void backToMain() {
		Intent bintent = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(bintent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu is consumed with no action; every other key, Back included, gets the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Local logout state is reset whether the request succeeds or fails. A network error, a
	 * non-JSON body or a missing "msg" key all land in the catch block, which repeats the same
	 * reset. With false, setIsLogin(false, ...) runs and then curUserInfo is replaced by a fresh
	 * UserInfo. Message 0 is posted in every case, so the success toast and return to MainActivity
	 * always follow.
	 */
	public void logout(boolean isHoldLoginState) {
		JSONObject json = new JSONObject();

		try {
			String response = CustomerHttpClient.get(URLConfig.user_logout_url);

			Log.v("xxx", "注销的返回值  : " + response);

			json = new JSONObject(response);
			String msg = json.getString("msg");
			if (msg == null) {
				Log.v("xxx", "msg : null");
			} else
				Log.v("xxx", "msg : " + msg);

			// 注销时的本地修改操作
			CommonCache.curUserInfo.setIsLogin(isHoldLoginState, PercenterActivity.this);
			if (!isHoldLoginState) {
				CommonCache.curUserInfo = new UserInfo();
			}
		} catch (Exception e) {
			CommonCache.curUserInfo.setIsLogin(isHoldLoginState, PercenterActivity.this);
			if (!isHoldLoginState) {
				CommonCache.curUserInfo = new UserInfo();
			}
		}
		Message msg = new Message();
		msg.what = 0;
		msgHandler.sendMessage(msg);
	}

	/** 检查新版本 */
	public void checkVersion() throws Exception { /* 检查新版本 */
		// checkNewVersion runs on a worker thread. A newer version is reported through msgHandler;
		// otherwise the downloader's message is toasted through runOnUiThread.
		new Thread() {
			public void run() {
				VersonDownloader.getInstance().checkNewVersion();
				if (VersonDownloader.getInstance().isUpdate()) {
					/* 发送消息 提示用户下载新版本 */
					msgHandler.obtainMessage(CHECK_VERSION).sendToTarget();
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(PercenterActivity.this, VersonDownloader.getInstance().getDownloadMsg(), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}

	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是你当前类的包名
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		// Passing 0 as flags requests no extra package data; only the manifest's versionName is
		// read.
		return packInfo.versionName;
	}

	/** 提示下载新版本 */
	public void raiseUpdate() {
		// The dialog cannot be dismissed by Back or by touching outside it, so the user must
		// choose a button. The custom view is set on the window after show(), so it replaces the
		// content the AlertDialog installs when shown.
		View view = null;
		view = LayoutInflater.from(this).inflate(R.layout.dialog_version2, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.setTitle("升级提示");
		dialog.setCancelable(false);
		dialog.show();
		Window window = dialog.getWindow();
		WindowManager wm = (WindowManager) this.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		// The width is the display width minus 100 px; for example a 720 px wide display gives a
		// 620 px dialog, with its height wrapping the content.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width - 100,
				ViewGroup.LayoutParams.WRAP_CONTENT); // 设定Dialog宽高
		window.setContentView(view, params);

		TextView textView = (TextView) view.findViewById(R.id.tv_dialog_msg);
		textView.setText(VersonDownloader.getInstance().getDownloadMsg());

		Button button_yes = (Button) view
				.findViewById(R.id.bt_dialog_yes_version);
		button_yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The URL from VersonDownloader becomes params[0] in doInBackground.
				new DownNewVersionTask().execute(VersonDownloader.getInstance()
						.getDownloadUrl());
			}
		});

		Button button_no = (Button) view
				.findViewById(R.id.bt_dialog_no_version);
		button_no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				App.getInstance().setIfUpdate(false); // 不进行新版本更新
				dialog.dismiss();
			}
		});
	}
	
	/** 下载最新版本应用 */
	class DownNewVersionTask extends AsyncTask<String, Integer, Integer> {
		ProgressDialog upgradePbarBar = null;
		File newFile = null;
		protected void onPreExecute() {
			upgradePbarBar = new ProgressDialog(PercenterActivity.this);
			upgradePbarBar.setTitle("正在下载");
			upgradePbarBar.setMessage("请稍候...");
			/* spinner显示样式 */
			upgradePbarBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			upgradePbarBar.show();
			super.onPreExecute();
		}

		protected Integer doInBackground(String... params) {
			int result = 0;
			// The path is <external storage>/book/bbbvip_<version>.apk; for version "2.1" the file
			// is book/bbbvip_2.1.apk.
			String localPath = Environment.getExternalStorageDirectory()
					+ File.separator + "book" + File.separator + "bbbvip_"
					+ VersonDownloader.getInstance().getVersion() + ".apk";

			newFile = HttpUtils.downLoadFile(localPath, params[0]);
			// The result is 0 when HttpUtils returned a file and 1 when it returned null;
			// onPostExecute branches on this value.
			if (newFile == null) {
				result = 1;
			}

			return result;
		}

		protected void onProgressUpdate(Integer... values) {
			upgradePbarBar.setMax(values[0]);
			super.onProgressUpdate(values);
		}

		protected void onPostExecute(Integer result) {
			upgradePbarBar.dismiss();
			// On success, a file whose signature differs from this app's is reported as failed and
			// deleted. A matching file is opened with ACTION_VIEW and the APK MIME type. If the
			// file does not exist, nothing is shown.
			if (result == 0) {
				/*下载成功时的处理*/
				if(null == newFile)
				{
				}
				else if(newFile.exists() && !MainActivity.isSignedLikeThisApp(PercenterActivity.this, newFile))
				{
					// A duration of 0 is the value of Toast.LENGTH_SHORT.
					Toast.makeText(getApplicationContext(), "下载新版本失败", 0).show();
					newFile.delete();
				}
				else if(newFile.exists())
				{
					Toast.makeText(getApplicationContext(), "下载新版本成功", 0).show();
					Log.e("OpenFile", newFile.getName());
					Intent intent = new Intent();
					// NEW_TASK lets the installer start from the application context used by
					// getApplicationContext elsewhere in this flow.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// 执行动作
					intent.setAction(Intent.ACTION_VIEW);
					// 执行的数据类型
					intent.setDataAndType(Uri.fromFile(newFile), "application/vnd.android.package-archive");

					startActivity(intent);
				}
			} else {
				Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	};

}
