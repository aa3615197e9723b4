/*
 * Implements the login screen: once the name and password fields are non-blank, a background
 * thread sends the name, the MD5 of the password and the Wi-Fi MAC address, AES-encrypted into one
 * query parameter, to the login URL. The JSON reply is turned into a message code and posted to
 * msgHandler, which handles it on the main thread by showing a toast. On success it may also
 * create per-user folders and fetch a book list. sendRequest sets the shared
 * CommonCache.curUserInfo before posting success, and backToMain reads CommonCache.returnType to
 * choose the next screen.
 */
package com.soltazo.android.main;

import android.annotation.SuppressLint;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.soltazo.android.cache.CommonCache;
import com.soltazo.android.cache.URLConfig;
import com.soltazo.android.entity.UserInfo;
import com.soltazo.android.utils.AESHelper;
import com.soltazo.android.utils.CustomerHttpClient;
import com.soltazo.android.utils.FileTools;
import com.soltazo.android.utils.MD5Helper;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * @description	登陆
 */
@SuppressLint("HandlerLeak")
public class UserLoginActivity extends Activity{
	/**
	 * Kept so the anonymous Handler can reach the activity, because inside it `this` means the
	 * handler.
	 */
	final Activity context = this;
	private FileTools fileTools;
	EditText eIdText = null;
	EditText ePwdText = null;
	Button loginBtnBtn = null;		// 登陆按钮
	Button forgetPwdBtn = null;		// 忘记密码
	/**
	 * Set from the launching intent; true makes a successful login close this screen instead of
	 * opening another.
	 */
	boolean mIsFinish = false; //登陆成功后，要finish自己
	
	@Override
	protected void onResume() {
		// Read again on every resume; with no extras, or no "isFinish" key, the flag is false.
		if(getIntent() != null && getIntent().getExtras() != null){
			mIsFinish = getIntent().getExtras().getBoolean("isFinish", false);
		}
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_login);
		App.getInstance().addActivity(this);
		
		eIdText = (EditText) findViewById(R.id.user_reg_login_id);
		ePwdText = (EditText) findViewById(R.id.user_reg_login_pwd);
		loginBtnBtn = (Button) findViewById(R.id.user_login_btn);
		forgetPwdBtn = (Button) findViewById(R.id.user_forgetpwd_btn);
		
		ImageView ibtn = (ImageView) findViewById(R.id.user_login_back);
		ibtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backToMain();
			}
		});
		
		forgetPwdBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backToForgetPwd();
			}
		});
		
		loginBtnBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only whitespace counts as empty here, but the untrimmed text is what gets sent.
				if(eIdText.getText().toString().trim().equals("")){
					Toast.makeText(getApplicationContext(), "请输入用户名", Toast.LENGTH_SHORT).show();
					eIdText.requestFocus();
				} else if(ePwdText.getText().toString().trim().equals("")){
					Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_SHORT).show();
					ePwdText.requestFocus();
				} else {
					// The request blocks on HTTP, so it runs off the main thread; only the MD5
					// hash of the password is passed on.
					Thread sendThread = new Thread(){
						public void run(){
							sendRequest(eIdText.getText().toString(), MD5Helper.get32MD5Str(ePwdText.getText().toString()));
						}
					};
					sendThread.start();
				}
			}
		});
	}
	
	/**
	 * Built on the main thread, so handleMessage runs there: 0 is success, 1 is a reply with
	 * userid "0", 3 is any other failed reply, 4 is any exception.
	 */
	private final Handler msgHandler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what){
			case 0:
				String result = (String)msg.obj;
				Log.v("xxx", "收到的obj : " + result);
				fileTools = new FileTools(context);
				// Folders and book-list caching happen only when the user record set by
				// sendRequest reports it is logged in.
				if(CommonCache.curUserInfo.getIsLogin()){
					String  userid=CommonCache.curUserInfo.getUserId();
					if (userid != null) {
						Log.v("xxx", "当前登陆用户的id：    "+userid);
					}
					
					//用户cover的存放目录"/sdcard/yanshangBook/".$userid."/cover/" 
					 String Imgpath=Environment.getExternalStorageDirectory()+"/yanshangBook/"+userid+"/cover/";  
					 File PathIsExist = new File(Imgpath);  
					 if(!PathIsExist.exists()){  
						 PathIsExist.mkdirs();  
					 }
					 
					 //用户book的存放目录"/sdcard/yanshangBook/".$userid."/book/" 
					 String Bookpath=Environment.getExternalStorageDirectory()+"/yanshangBook/"+userid+"/book/";  
					 File BookPathIsExist = new File(Bookpath);  
					 if(!BookPathIsExist.exists()){  
						 BookPathIsExist.mkdirs();  
					 }  
					 
						JSONObject localMapList=new JSONObject();
						try {
								
							// If "BookList" already exists nothing is read here; only a missing
							// file triggers the download.
							if(fileTools.isFileExsit("BookList")){
								Log.v("xxx", "response存在,可直接读取");
								
							}else{
								Log.v("xxx", "不存在，网络获取并保存在本地");
								// The base constant is joined directly, so it must already end
								// with a separator; for userid 42 the tail is
								// "page=1&pagesize=1000&type=ys&uid=42".
								final String strParam = URLConfig.menu_top_allBooks
							    			+ "page=" + 1 + "&" + "pagesize=" + 1000 + "&"
											+ "type=ys" + "&" + "uid=" + userid;
								// A further thread is needed because this handler runs on the main
								// thread; the reply is stored AES-encrypted, and an IOException is
								// only printed.
								new Thread() {
									public void run() {
										try {
											String response = CustomerHttpClient.get(strParam);
											String encryStr=AESHelper.encrypt(response, AESHelper.pubKey);
											fileTools.saveToSDCard("BookList", encryStr);
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}.start();
							}
							
						}finally{
							System.gc();
						}
				}
				
				// Shows the server's "msg" text, then leaves the screen.
				Toast toast=Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				if(mIsFinish){
					finish();
				} else {
					backToMain();
				}
				break;
			case 1:
				String message1 = (String)msg.obj;
				Log.v("xxx", "收到的obj : " + message1);
				Toast.makeText(getApplicationContext(), message1, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				String message3 = (String)msg.obj;
				Log.v("xxx", "收到的obj : " + message3);
				Toast.makeText(getApplicationContext(), message3, Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(getApplicationContext(), "登录失败，网络异常，请重新再试", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * Called on a worker thread with the password already hashed; any exception, including a
	 * missing JSON key or a failed parse, ends in message code 4.
	 */
	public void sendRequest(String uname, String pwd) {
		JSONObject param = new JSONObject();
		try {
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);  
			WifiInfo info = wifi.getConnectionInfo();
			param.put("uname", uname);
			param.put("pwd", pwd);
			param.put("mac", info.getMacAddress());
			// Produces user_login_url?client=android&param= followed by the encrypted JSON
			// {"uname":…, "pwd":…, "mac":…}.
			String strParam = URLConfig.user_login_url + "?" + "client=android"+"&param=" + AESHelper.encrypt(param.toString(), AESHelper.pubKey);
			String response = CustomerHttpClient.get(strParam);
			Log.v("xxx", "登陆接口返回：  " + response);
			
			JSONObject userObject = new JSONObject(response);
			String message = userObject.getString("msg");
			if(message == null){
				Log.v("xxx", "msg : null");
			} else {
				Log.v("xxx", "msg : " + message);
			}
			// The key is matched exactly as spelled, and the value is compared ignoring case, so
			// "TRUE" also counts as success.
			if("true".equalsIgnoreCase(userObject.getString("sucess"))){
				// A new UserInfo is stored before message 0 is posted, so the handler sees the
				// logged-in user.
				CommonCache.curUserInfo = new UserInfo();
				CommonCache.curUserInfo.settingOnline(this, uname, pwd, userObject.getString("userid"), info.getMacAddress(), true);
				Message msg = msgHandler.obtainMessage(0,message);
				msgHandler.sendMessage(msg);
			} else if ("0".equalsIgnoreCase(userObject.getString("userid"))) {
				CommonCache.curUserInfo.setIsLogin(false, this);
				Message msg = msgHandler.obtainMessage(1,message);
				msgHandler.sendMessage(msg);
			} else {
				CommonCache.curUserInfo.setIsLogin(false, this);
				Message msg = msgHandler.obtainMessage(3,message);
				msgHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			CommonCache.curUserInfo.setIsLogin(false, this);
			msgHandler.sendEmptyMessage(4);
		}
	}
	
	/**
	 * Maps returnType to a screen: 6 ToBuy, 7 Bought, 5 a web page, 1 BookStore, and 0 or any
	 * other value PercenterActivity. It does not finish this activity.
	 */
	public void backToMain() {
		if(CommonCache.returnType==0){
			Intent bintent =new Intent(getApplicationContext(), PercenterActivity.class);
			startActivity(bintent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} else if(CommonCache.returnType==6){
			Intent bintent =new Intent(getApplicationContext(), ToBuyActivity.class);
			startActivity(bintent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} else if(CommonCache.returnType==7){
			Intent bintent =new Intent(getApplicationContext(), BoughtActivity.class);
			startActivity(bintent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} else if(CommonCache.returnType==5){
			Intent bintent =new Intent(getApplicationContext(), UserWebActivity.class);
			// A logged-in user's id is added as "?uid=", so the base URL must have no query of its
			// own.
			if(CommonCache.curUserInfo.getIsLogin()){
				bintent.putExtra("webUrl", URLConfig.user_Center_ActiveCard + "?uid="+CommonCache.curUserInfo.getUserId());
			} else {
				bintent.putExtra("webUrl", URLConfig.user_Center_ActiveCard);
			}
			bintent.putExtra("webTitle", "激活充值卡");
			startActivity(bintent);
			// Only this branch uses the right-side animation pair.
			overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
		} else if(CommonCache.returnType==1){
			Intent bintent =new Intent(getApplicationContext(), BookStoreActivity.class);
			startActivity(bintent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} else {
			Intent bintent =new Intent(getApplicationContext(), PercenterActivity.class);
			startActivity(bintent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}
	
	public void backToForgetPwd() {
		Intent bintent =new Intent(getApplicationContext(), UserFindPasswdActivity.class);
		startActivity(bintent);
	}
	
	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
		// Consuming the menu key stops any options menu from opening; every other key goes to the
		// default handling.
		if (pKeyCode == KeyEvent.KEYCODE_MENU) {
			return true;// 拦截
		}
		return super.onKeyDown(pKeyCode, pEvent);
	}
}
