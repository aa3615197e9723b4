/*
 * Keeps the current user's name, password, email, id, MAC and login flag in memory and mirrors
 * them to the "initUserData" Cookie store under the key constants below. settingOnline marks the
 * user logged in, optionally persists the credentials and then finishes any open
 * BookStoreActivity, while setIsLogin(false, context) wipes both the fields and the stored values.
 */
package com.soltazo.android.entity;

import android.content.Context;

import com.soltazo.android.main.App;
import com.soltazo.android.main.BookStoreActivity;
import com.soltazo.android.utils.Cookie;

public class UserInfo {

	/**
	 * BootActivity reads these same keys from the "initUserData" store at startup to decide
	 * whether to log in automatically.
	 */
	public static final String IS_LOGIN = "isLogin";
	public static final String U_ID = "uid";
	public static final String U_NAME = "uname";
	public static final String PWD = "pwd";
	public static final String MAC = "mac";

	private String userName;

	private String pwd;

	private String email;

	/**
	 * Defaults to "0", and logging out resets it to "0" rather than to an empty string.
	 */
	private String userId = "0";

	private Boolean isLogin = false;

	private String mac;

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Boolean getIsLogin() {
		return isLogin;
	}

	public void setIsLogin(Boolean isLogin, Context mContext) {
		this.isLogin = isLogin;
		// A null context stores the flag only; settingOnline passes null, so logging in never
		// clears anything here. When a context is given the argument must be non-null, because it
		// is unboxed by the negation.
		if (mContext != null) {
			if (!isLogin) {
				this.userId = "0";
				this.userName = "";
				this.email = "";
				this.pwd = "";
				Cookie mCookie = new Cookie(mContext, "initUserData");
				mCookie.putBool(IS_LOGIN, false);
				mCookie.putVal(U_ID, "");
				mCookie.putVal(PWD, "");
				mCookie.putVal(U_NAME, "");
				// The in-memory mac field keeps its value; only the stored copy is blanked.
				mCookie.putVal(MAC, "");
			}
		}
	}

	public void settingOnline(Context mContext, String uName, String pwd,
			String userId, String mac, boolean ifSaved) {
		setIsLogin(true, null);
		setUserId(userId);
		setPwd(pwd);
		setUserName(uName);
		setMac(mac);
		if (ifSaved) {
			Cookie mCookie = new Cookie(mContext, "initUserData");
			mCookie.putBool(IS_LOGIN, true);
			mCookie.putVal(U_ID, this.getUserId());
			mCookie.putVal(PWD, this.getPwd());
			mCookie.putVal(U_NAME, this.getUserName());
			mCookie.putVal(MAC, this.getMac());
		}
		// 登录成功则关闭BookStoreActivity
		App.exit(BookStoreActivity.class);
	}
}
