/*
 * Lets a user request a password reset by username. A button tap checks that the field is not
 * blank and starts a worker thread that sends the username, encrypted with AESHelper, to the reset
 * URL. The outcome is posted to a handler as a message code, and the handler shows a toast and, on
 * success, opens the login screen.
 */
package com.soltazo.android.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.soltazo.android.cache.URLConfig;
import com.soltazo.android.utils.AESHelper;
import com.soltazo.android.utils.CustomerHttpClient;

import org.json.JSONObject;

public class UserFindPasswdActivity extends Activity {

	final Activity context = this;
	EditText eIdText = null;
	Button forgetPwdBtn = null;
	
	// 根据找回密码的结果提示用户
	private final Handler msgHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                	Toast.makeText(getApplicationContext(), "系统已经将默认密码发送到了您的邮箱中，请注意查收，并按照相关提示进行操作，谢谢！", Toast.LENGTH_SHORT).show();
                	backToMain();
                    break;
                case 1:
                	Toast.makeText(getApplicationContext(), "用户名输入错误!请确认后再次输入!", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                	Toast.makeText(getApplicationContext(), "找回失败，网络异常，请重新再试", Toast.LENGTH_SHORT).show();
                	break;
            }
        }
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_findpwd);
		App.getInstance().addActivity(this);
		
		eIdText = (EditText) this.findViewById(R.id.user_reg_findpwd_id);
		forgetPwdBtn = (Button) findViewById(R.id.user_findpwd_btn);
		ImageView ibtn = (ImageView) findViewById(R.id.user_findpwd_back);
		ibtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backToMain();
			}
		});
		
		forgetPwdBtn.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// The text is trimmed only for this emptiness check; sendRequest sends it
				// untrimmed.
				if(eIdText.getText().toString().trim().equals("")){
					Toast.makeText(getApplicationContext(), "请输入用户名", Toast.LENGTH_SHORT).show();
					eIdText.requestFocus();
				}else{
					Thread th = new Thread(){
						@Override
						public void run(){
							sendRequest();
						}
					};
					th.start();
				}
			}
		});
	}

	/**
	 * Runs on the worker thread and sends {"uname": <text>}, encrypted, as the param query value.
	 * A failed request, a reply that is not JSON, or a missing find field all throw and end as
	 * code 4. The find value is compared without regard to case, so YES also counts as success.
	 */
	public void sendRequest(){
		JSONObject json = new JSONObject();
		try {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiManager.getConnectionInfo();
			//初始化参数
			json.put("uname", eIdText.getText().toString());
			String url = URLConfig.user_forgetpwd_url + "?client=android&param=" + AESHelper.encrypt(json.toString(), AESHelper.pubKey);
			String result = CustomerHttpClient.get(url);
			JSONObject jsonObj = new JSONObject(result);
			if ("yes".equalsIgnoreCase(jsonObj.getString("find"))){
				msgHandler.sendEmptyMessage(0);
			}else {
				msgHandler.sendEmptyMessage(1);
			}
		}catch (Exception e){
			//抛出异常通知视图进行提示用户
			msgHandler.sendEmptyMessage(4);
		}
	}
	
	/**
	 * Opens the login screen without calling finish on this activity.
	 */
	public void backToMain(){
		Intent bintent = new Intent(getApplicationContext(),UserLoginActivity.class);
		startActivity(bintent);
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Consumes the menu key so it has no effect on this screen; every other key gets the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {  
			return true;  
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
