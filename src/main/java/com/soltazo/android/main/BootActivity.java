/*
 * Splash screen that prepares local storage and then either logs in automatically or moves on
 * after a delay. onCreate registers with App, sets the head font size, creates the book folders on
 * external storage and copies two bundled images into the cache folder. It then checks the
 * "initUserData" store: with a saved login it runs sendRequest on a new thread, otherwise it
 * schedules the timer that opens MainActivity after five seconds. sendRequest turns the server
 * reply into message codes 0, 1, 3 or 4, and loginHandler acts on them on the main thread, opening
 * MainActivity on success or UserLoginActivity otherwise.
 */
package com.soltazo.android.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

import com.soltazo.android.cache.CommonCache;
import com.soltazo.android.cache.URLConfig;
import com.soltazo.android.entity.UserInfo;
import com.soltazo.android.utils.AESHelper;
import com.soltazo.android.utils.Cookie;
import com.soltazo.android.utils.CustomerHttpClient;
import com.soltazo.android.utils.FileTools;
import com.soltazo.android.utils.NumUtils;
import com.soltazo.reader.view.TabBarActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class BootActivity extends Activity {
	/**
	 * Created as a daemon timer, so its thread does not keep the process alive.
	 */
	public Timer timer = new Timer("welcomeTimerYanFa",true);
	/**
	 * Runs on the timer thread and finishes the splash so Back does not return to it.
	 */
	public TimerTask timerTask = new TimerTask() {
		public void run() {
			Intent bintent = new Intent(BootActivity.this,MainActivity.class);
			BootActivity.this.startActivity(bintent);
			BootActivity.this.finish();  
		}
	};
	
	public void runTimer()
	{
		// Delay is 5000 ms; this is scheduled only when no saved login exists, since the login
		// path navigates through loginHandler instead.
		timer.schedule(timerTask, 5000);
	}
	
	@Override
	protected void onDestroy() {
		// Timer.cancel discards the pending task, so leaving the splash early does not launch
		// MainActivity later.
		timer.cancel();
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		App.getInstance().addActivity(this);
		// The dimension is only tested for non-zero; the value actually stored in
		// TabBarActivity.mHeadFontSize is computed from the display width and height. The float is
		// truncated, so a dimension below 1 becomes 0 and skips the assignment.
		int size = (int)this.getResources().getDimension(R.dimen.read_head_font_size);
        Display display = getWindowManager().getDefaultDisplay();
        int fontSize = NumUtils.getFontSize(display.getWidth(), display.getHeight());
		if(size != 0){
			TabBarActivity.mHeadFontSize = fontSize;
		}
		
		//获取当前日期
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();//创建日期对象
		String time1 = sdf1.format(date);
		int currentnumber = Integer.parseInt(time1);
		
		// requestWindowFeature must run before setContentView, as Android rejects window features
		// once content has been added.
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		
		// mkdirs also creates missing parents, and the exists check skips folders already present;
		// its boolean result is not checked.
		String path = Environment.getExternalStorageDirectory()+"/yanshangBookTry/";  
		File destDir = new File(path);  
		  if (!destDir.exists()) {  
		   destDir.mkdirs();
		  }
		  
		  String coverpath = Environment.getExternalStorageDirectory()+"/yanshangBookTry/cover"; 
		  File destDircover = new File(coverpath);  
		  if (!destDircover.exists()) {  
		   destDircover.mkdirs(); 
		  }
		  
		  path = Environment.getExternalStorageDirectory()+"/yanshangBook/";  
		  destDir = new File(path);  
		  if (!destDir.exists()) {  
		   destDir.mkdirs();  
		  }
		  
		  path = Environment.getExternalStorageDirectory() + "/yanshangBookList/";
		  destDir = new File(path);
		  if(!destDir.exists()){
			  destDir.mkdirs();
		  }
		  
		//将内置的封面图片复制到缓存目录
		  FileTools mFileTools = new FileTools(this);  
		  try {
		  	// Each asset copy has its own try block, so a failure opening or writing one image
		  	// does not skip the other.
		  	String TryReadPath = Environment.getExternalStorageDirectory()+"/yanshangBook/cache";
		    InputStream mInputStream = this.getResources().getAssets().open("shb_zx.png");
		    File dir = new File(TryReadPath);  
	        if (!dir.exists()) {  
	          dir.mkdirs();  
	        }
		                
	        mFileTools.Is2File(mInputStream, TryReadPath + "/20110908050507757.jpg");  
		    
		  } catch (IOException e) {  
		    e.printStackTrace();  
		  }
		 
		  try {
		  	String TryReadPath = Environment.getExternalStorageDirectory()+"/yanshangBook/cache";
		    InputStream mInputStream = this.getResources().getAssets().open("cover_yzdx.png");
		    File dir = new File(TryReadPath);  
	        if (!dir.exists()) {  
	          dir.mkdirs();  
	        }
		                
	        mFileTools.Is2File(mInputStream, TryReadPath + "/20110908050505477.jpg");  
		    
		  } catch (IOException e) {  
		    e.printStackTrace();  
		  }

		// Declared final so the anonymous thread below can read the saved name and password.
		final Cookie cookie = new Cookie(this,"initUserData");
		//如果是保存状态
		if (cookie.getBool(UserInfo.IS_LOGIN)) {
			// The login request does network I/O, so it runs off the main thread and reports back
			// only through loginHandler messages.
			new Thread() {
				public void run() {
					sendRequest(cookie.getVal(UserInfo.U_NAME),cookie.getVal(UserInfo.PWD));
				}
			}.start();
		} else {
			runTimer();
		}
	}

	public void sendRequest(String userName, String pwd) {
		JSONObject jsonObject = new JSONObject();
		try {
			// The Wi-Fi MAC address is sent with the credentials and later stored with them by
			// settingOnline.
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			jsonObject.put("uname", userName);
			jsonObject.put("pwd", pwd);
			jsonObject.put("mac", info.getMacAddress());
			// The JSON payload is encrypted with AESHelper.pubKey and passed as the param query
			// value of the login URL.
			String response = CustomerHttpClient.get(URLConfig.user_login_url
					+ "?client=android&param="
					+ AESHelper.encrypt(jsonObject.toString(), AESHelper.pubKey));
			JSONObject jsonResponse = new JSONObject(response);
			// getString throws when a key is missing, so a reply without "msg", "sucess" or
			// "userid" ends in the catch block as code 4.
			String msg = jsonResponse.getString("msg");
			if (msg == null)
				Log.v("xxx", "msg : null");
			else
				Log.v("xxx", "msg : " + msg);
			// Success is tested first; only a failed reply is split by userid: "0" gives code 1,
			// anything else code 3.
			if ("true".equalsIgnoreCase(jsonResponse.getString("sucess"))) {// 记住密码后自动登录成功
				// With ifSaved true this rewrites the stored credentials and finishes any
				// BookStoreActivity, all from the background thread.
				CommonCache.curUserInfo.settingOnline(this,
						userName, pwd, jsonResponse.getString("userid"),
						info.getMacAddress(), true);
				// The server's msg text travels as obj so the handler can show it in a toast.
				Message message = loginHandler.obtainMessage(0, msg);
				loginHandler.sendMessage(message);
			} else if ("0".equalsIgnoreCase(jsonResponse.getString("userid"))) {// 登录出现异常
				CommonCache.curUserInfo.setIsLogin(false,this);
				Message message = loginHandler.obtainMessage(1, msg);
				loginHandler.sendMessage(message);
			} else {// 默认登录失败
				CommonCache.curUserInfo.setIsLogin(false,this);
				Message message = loginHandler.obtainMessage(3, msg);
				loginHandler.sendMessage(message);
			}
		} catch (Exception e) {
			// Any exception, including a null response or bad JSON, clears the saved login, so the
			// next launch shows the timer path instead of retrying.
			CommonCache.curUserInfo.setIsLogin(false,this);
			loginHandler.sendEmptyMessage(4);
		}
	}

	/**
	 * Built when the activity is constructed on the main thread, so messages from the login thread
	 * are handled there.
	 */
	private final Handler loginHandler = new Handler() {

		public void handleMessage(Message msg) {

			// Shared by cases 1, 3 and 4; the success case builds its own intent to MainActivity.
			Intent intent = new Intent(BootActivity.this,
					UserLoginActivity.class);
			switch (msg.what) {
			// 登录成功
			case 0:
				String msgSucess = (String) msg.obj;
				Log.v("xxx", "收到的obj : " + msgSucess);
				//登录成功进入程序之前 存储当前登录用户的所有书籍信息
				final FileTools mFileTools1 = new FileTools(BootActivity.this);
				// Set true by settingOnline before code 0 is sent.
				if(CommonCache.curUserInfo.getIsLogin()){
					String cuid = CommonCache.curUserInfo.getUserId();
					if(cuid!=null)
						Log.v("xxx", "当前登陆用户的id：    "+cuid);
					// Per-user folders keyed by the id, e.g. uid "42" gives
					// .../yanshangBook/42/cover/ and .../yanshangBook/42/book/.
					String CoverPath = Environment.getExternalStorageDirectory()+"/yanshangBook/"+cuid+"/"+"cover/"; 
					File destDir = new File(CoverPath);  
					if (!destDir.exists()) {  
					 destDir.mkdirs();
					}
					String BookPath = Environment.getExternalStorageDirectory()+"/yanshangBook/"+cuid+"/"+"book/"; 
					File destDirBook = new File(BookPath);  
					if (!destDirBook.exists()) {  
					 destDirBook.mkdirs();
					}
					new JSONObject();
					try {
						// An existing "BookList" file is reused as is; only when it is absent is
						// the list fetched, on a separate thread, so navigation below never waits
						// for it.
						if(mFileTools1.isFileExsit("BookList")){
						Log.v("xxx", "response存在,可直接读取");
					    }else{
					    	Log.v("xxx", "不存在，网络获取并保存在本地");
					    	// Query text is appended directly after URLConfig.menu_top_allBooks,
					    	// so that constant supplies any leading separator; for uid 42 the tail
					    	// is page=1&pagesize=1000&type=ys&uid=42.
					    	final String url = URLConfig.menu_top_allBooks +  
									"page=" + 1 + "&" +  
									"pagesize=" + 1000 + "&" +  
									"type=ys" + "&" + 
									"uid=" + cuid;
					    	new Thread() {
					    		public void run() {
					    			try {
					    				String response = CustomerHttpClient.get(url);
					    				// The reply is saved encrypted with AESHelper.pubKey, so
					    				// readers of "BookList" must decrypt it with the same key.
					    				// Only IOException is caught; other exceptions end this
					    				// thread.
					    				response = AESHelper.encrypt(response, AESHelper.pubKey);
					    				mFileTools1.saveToSDCard("BookList", response);
					    			} catch (IOException e) {  
					    				e.printStackTrace();  
					    			}
					    		}
					    	}.start();
					    } 
						
				    } finally {
				    	System.gc();
				    }
				}
				
				
				Toast mToast1 = Toast.makeText(BootActivity.this.getApplicationContext(), msgSucess, Toast.LENGTH_SHORT);
				mToast1.setGravity(Gravity.CENTER, 0, 0);
				mToast1.show();
				
				Intent bintent = new Intent(BootActivity.this,MainActivity.class);
				BootActivity.this.startActivity(bintent);
				// Only success finishes the splash; the failure cases start UserLoginActivity and
				// leave this activity in the back stack.
				BootActivity.this.finish();     
				break;
			// 自动登录出现异常
			case 1:
				String msgException = (String) msg.obj;
				Log.v("xxx", "收到的obj : " + msgException);
				Toast.makeText(BootActivity.this.getApplicationContext(), msgException,
						Toast.LENGTH_SHORT).show();
				BootActivity.this.startActivity(intent);
				break;
			// 自动登录失败
			case 3:
				String msgError = (String) msg.obj;
				Log.v("xxx", "收到的obj : " + msgError);
				Toast.makeText(BootActivity.this.getApplicationContext(), msgError,
						Toast.LENGTH_SHORT).show();
				BootActivity.this.startActivity(intent);
				break;
			// 网络发生异常
			case 4:
				// Code 4 carries no server message, so a fixed text is shown.
				Toast.makeText(BootActivity.this.getApplicationContext(), "登录失败，网络异常，请重新再试",
						Toast.LENGTH_SHORT).show();
				BootActivity.this.startActivity(intent);
				break;
			default:
				intent = new Intent(BootActivity.this, UserLoginActivity.class);
				BootActivity.this.startActivity(intent);
			}

		}
	};

}
