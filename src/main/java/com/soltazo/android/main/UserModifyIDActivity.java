/*
 * Implements the screen for changing the account email, the password, or both. Each checkbox
 * enables its fields, and unchecking it clears and disables them. Save checks the input, then a
 * background thread sends only the checked parts, with both passwords MD5-hashed, as AES-encrypted
 * JSON along with the current user's id. The reply becomes message code 0, 1, 4 or 8, which
 * msgHandler turns into a toast on the main thread.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.soltazo.android.cache.CommonCache;
import com.soltazo.android.cache.URLConfig;
import com.soltazo.android.utils.AESHelper;
import com.soltazo.android.utils.CustomerHttpClient;
import com.soltazo.android.utils.MD5Helper;

import org.json.JSONObject;

/**
 * @description	修改用户登陆信息
 */
public class UserModifyIDActivity extends Activity{
	final Activity context = this;
	EditText eIdText = null;
	EditText eoldPwdText = null;
	EditText enewPwdText = null;
	CheckBox pwdCheckBox = null;		// 在修改密码前点击，变成修改密码信息
	CheckBox emailCheckBox = null;		// 在修改密码前点击，变成修改邮箱信息
	Button forgetPwdSaveBtn = null;
	private String msgString = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_modify);
		App.getInstance().addActivity(this);
		eIdText = (EditText) findViewById(R.id.user_reg_modify_id);
		eoldPwdText = (EditText) findViewById(R.id.user_modify_old_pwd);
		enewPwdText = (EditText) findViewById(R.id.user_modify_new_pwd);
		emailCheckBox = (CheckBox) findViewById(R.id.checkBox1);
		pwdCheckBox = (CheckBox) findViewById(R.id.checkBox2);
		
		//如果有一个选中才能修改对应的信息
		emailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					   // Clearing the text on uncheck means a later save never sends a leftover
					   // email.
					   if(isChecked)
					   {
						   eIdText.setEnabled(true);
					   }
					   else
					   {
						   eIdText.setText("");
						   eIdText.setEnabled(false);
					   }
					
				}
			});
		
		pwdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					   if(isChecked)
					   {
						   eoldPwdText.setEnabled(true);
						   enewPwdText.setEnabled(true); 
					   }
					   else
					   {
						   eoldPwdText.setEnabled(false);
						   enewPwdText.setEnabled(false); 
						   eoldPwdText.setText("");
						   enewPwdText.setText("");
					   }
					
				}
			});
		
		forgetPwdSaveBtn = (Button) findViewById(R.id.user_modify_save_btn);
		ImageButton ibtn = (ImageButton) findViewById(R.id.user_modify_back);
		ibtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backToMain();
			}
		});
		forgetPwdSaveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// All three fields empty is rejected first, whatever the checkbox states are.
				if(eoldPwdText.getText().toString().trim().equals("")&&enewPwdText.getText().toString().trim().equals("")&&eIdText.getText().toString().trim().equals(""))
				{
					Toast.makeText(getApplicationContext(), "请输入您要修改邮箱或者密码", Toast.LENGTH_LONG).show();
					
				}
				else if(emailCheckBox.isChecked()&&eIdText.getText().toString().trim().equals(""))
				{    
					//修改邮箱，必须输入邮箱
					Toast.makeText(getApplicationContext(), "请输入您要修改邮箱", Toast.LENGTH_LONG).show();
				}
				else if(
						(  pwdCheckBox.isChecked()&& (eoldPwdText.getText().toString().trim().equals("")||enewPwdText.getText().toString().trim().equals(""))  )
						)
				{
					//修改密码，旧密码、新密码不能为空
					Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_SHORT).show();
					// Focus goes to the new-password field even when only the old one is blank.
					enewPwdText.requestFocus();
				}
				else
				{//信息修改
					
					new Thread() {
						public void run() {
							JSONObject param = new JSONObject();
							try {
								// Fields are included only while their checkbox is checked, so
								// with just the email box checked the JSON is {"email":…}.
								if(emailCheckBox.isChecked())
									param.put("email", eIdText.getText().toString());
								if(pwdCheckBox.isChecked())
								{
									param.put("oldpwd", MD5Helper.get32MD5Str(eoldPwdText.getText().toString()));
									param.put("newpwd", MD5Helper.get32MD5Str(enewPwdText.getText().toString()));
								}
								// The uid is appended with "&", so the base URL must already hold
								// a "?"; for uid 42 it becomes …&uid=42&param= followed by the
								// encrypted JSON.
								String strParam = URLConfig.user_modify_url + "&uid="+CommonCache.curUserInfo.getUserId()+"&param=" +  AESHelper.encrypt(param.toString(), AESHelper.pubKey);;
								String response = CustomerHttpClient.get(strParam);
								// A null reply is reported as code 8, the timeout message.
								if(response == null){
									msgHandler.sendEmptyMessage(8);
								} else {
									JSONObject userObject = new JSONObject(response);
									// Success depends only on "post" being "true" in any letter
									// case; any other value gives code 1.
									if("true".equalsIgnoreCase(userObject.getString("post"))){
										msgHandler.sendEmptyMessage(0);
									} else {
										msgHandler.sendEmptyMessage(1);
									}
								}
							} catch (Exception e) {
								// Any failure, including a reply without a "post" key or one that
								// is not valid JSON, ends up here.
								msgHandler.sendEmptyMessage(4);
							}
						}
					}.start();
				} 
			}
		});
	}
	
	/**
	 * Created on the main thread, so toasts and navigation triggered by worker messages run there.
	 */
	private final Handler msgHandler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what){
			case 0:
				Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
				backToMain();
				break;
			case 1:
				Toast.makeText(getApplicationContext(), "用户编号错误", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(getApplicationContext(), "修改失败，网络异常，请重新再试", Toast.LENGTH_SHORT).show();
				break;
			case 8:
				Toast.makeText(getApplicationContext(), "请求超时,请稍候重试!", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * Always goes to MainActivity; unlike the login screen, returnType is not consulted.
	 */
	public void backToMain() {
		Intent bintent =new Intent(getApplicationContext(), MainActivity.class);
		startActivity(bintent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
		// Swallows the menu key; every other key goes to the default handling.
		if (pKeyCode == KeyEvent.KEYCODE_MENU) {
			return true;// 拦截
		}
		return super.onKeyDown(pKeyCode, pEvent);
	}
}
