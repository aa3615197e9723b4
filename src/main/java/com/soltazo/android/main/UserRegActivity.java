/*
 * Collects a username, password, repeated password and email, checks them on the UI thread, then
 * sends a registration request from a background thread and reports the outcome through a Handler.
 * toReg stops at the first field that fails, shows a toast and focuses that field. Only when every
 * check passes does a new thread call sendRequest. sendRequest turns the server's JSON reply, or
 * any exception, into a message code from 0 to 4, and msgHandler turns that code into a toast;
 * code 0 also opens the login screen.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.soltazo.android.cache.URLConfig;
import com.soltazo.android.utils.AESHelper;
import com.soltazo.android.utils.CustomerHttpClient;
import com.soltazo.android.utils.MD5Helper;

import org.json.JSONObject;

public class UserRegActivity extends Activity {
	final Activity context = this;
	EditText eIdText = null;
	EditText ePwdText = null;
	EditText eRpwdText = null;
	EditText eEmailText = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_reg);

		App.getInstance().addActivity(this);

		eIdText = ((EditText) findViewById(R.id.user_reg_id_txt));
		ePwdText = ((EditText) findViewById(R.id.user_reg_id_pwd));
		eRpwdText = ((EditText) findViewById(R.id.user_reg_id_rpwd));
		eEmailText = ((EditText) findViewById(R.id.user_reg_id_email));

		ImageView ibtn = (ImageView) this
				.findViewById(R.id.user_reg_back);
		ibtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backToMain();
			}
		});

		Button regBtn = (Button) findViewById(R.id.user_reg_id_regBtn);
		regBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				toReg();
			}
		});
	}

	/**
	 * The checks run in a fixed order: username, password, repeated password, mismatch, email. The
	 * blank checks trim, so input of only spaces counts as empty. The mismatch check compares
	 * untrimmed text, so " abc" and "abc" differ. Each tap that passes every check starts its own
	 * request thread.
	 */
	public void toReg() {
		if (eIdText.getText().toString().trim().equals("")) {
			Toast.makeText(getApplicationContext(), "请输入用户名",
					Toast.LENGTH_SHORT).show();
			eIdText.requestFocus();
		} else if (ePwdText.getText().toString().trim().equals("")) {
			Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_SHORT)
					.show();
			ePwdText.requestFocus();
		} else if (eRpwdText.getText().toString().trim().equals("")) {
			Toast.makeText(getApplicationContext(), "请再次输入密码",
					Toast.LENGTH_SHORT).show();
			eRpwdText.requestFocus();
		} else if (!ePwdText.getText().toString()
				.equals(eRpwdText.getText().toString())) {
			Toast.makeText(getApplicationContext(), "两次密码不一致",
					Toast.LENGTH_SHORT).show();
			ePwdText.requestFocus();
		} else if (eEmailText.getText().toString().trim().equals("")) {
			Toast.makeText(getApplicationContext(), "请输入电子邮箱",
					Toast.LENGTH_SHORT).show();
			eEmailText.requestFocus();
		} else {
			// The network call runs off the main thread; its results reach the UI only through
			// msgHandler, because toasts and startActivity must run on the UI thread.
			Thread loadThread = new Thread() {
				@Override
				public void run() {
					sendRequest();
				}
			};
			loadThread.start();
		}
	}

	/**
	 * Created during construction on the UI thread, so handleMessage runs there. Codes: 0 success,
	 * 1 username taken, 2 email taken, 3 any other refusal from the server, 4 any exception in
	 * sendRequest. Other codes are ignored.
	 */
	private final Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(), "恭喜，注册成功，请登录",
						Toast.LENGTH_SHORT).show();
				toLogin();
				break;
			case 1:
				Toast.makeText(getApplicationContext(), "用户名被占用，请用其他用户名",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(getApplicationContext(), "电子邮箱被占用，请用其他邮箱注册",
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(getApplicationContext(), "注册失败，网络异常",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(getApplicationContext(), "注册失败，网络异常，请重新再试",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public void toLogin() {
		Intent bintent = new Intent(getApplicationContext(),
				UserLoginActivity.class);
		startActivity(bintent);
	}

	/**
	 * The JSON carries the raw username and email, and the password passed through
	 * MD5Helper.get32MD5Str. Its text is encrypted with AESHelper under AESHelper.pubKey and sent
	 * as the param value of a GET to user_reg_url, together with client=android.
	 */
	private void sendRequest() {
		JSONObject params = new JSONObject();
		try {
			params.put("uname", eIdText.getText().toString());
			params.put("pwd", MD5Helper.get32MD5Str(ePwdText.getText()
					.toString()));
			params.put("email", eEmailText.getText().toString());
			String response = CustomerHttpClient.get(URLConfig.user_reg_url
					+ "?client=android&param="
					+ AESHelper.encrypt(params.toString(), AESHelper.pubKey));
			JSONObject root = new JSONObject(response);
			// The success key is read as "sucess", exactly as spelled. getString throws if a key
			// is missing, which lands in the catch and sends code 4. On failure, the userid field
			// carries the reason: "1" means username, "2" means email, and anything else gives
			// code 3.
			if ("true".equalsIgnoreCase(root.getString("sucess"))) {
				msgHandler.sendEmptyMessage(0);
			} else {
				// 用户名占用
				if ("1".equalsIgnoreCase(root.getString("userid"))) {
					msgHandler.sendEmptyMessage(1);
					// 邮箱占用
				} else if ("2".equalsIgnoreCase(root.getString("userid"))) {
					msgHandler.sendEmptyMessage(2);
					// 其他异常
				} else
					msgHandler.sendEmptyMessage(3);
			}
		} catch (Exception e) {
			msgHandler.sendEmptyMessage(4);
		}
	}

	private void clear() {
	}

	public void backToMain() {
		Intent bintent = new Intent(getApplicationContext(),
				PercenterActivity.class);
		startActivity(bintent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Consumes the Menu key so no options menu opens; every other key gets the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
