/*
 * Tracks live activities and offers helpers over the Cookie stores. A lazily created singleton
 * from getInstance holds the update flag, while the activity set is static and weakly keyed, so
 * activities registered by addActivity drop out once garbage-collected. exit() finishes every
 * tracked activity and exit(Class) only those whose class matches. The static helpers read and
 * write a login-first flag in "initUserData" and the theme name in "appConfig".
 */
package com.soltazo.android.main;

import android.app.Activity;
import android.app.Application;

import com.soltazo.android.utils.Cookie;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class App extends Application {
	
	private App(){}
	
	
	
	private static String uid = null; 
	private Boolean ifUpdate = true;


	public Boolean getIfUpdate() {
		return ifUpdate;
	}
		
	public void setIfUpdate(Boolean ifUpdate) {
		// Writes through the singleton, so the value lands on the shared instance whichever object
		// receives the call.
		App.getInstance().ifUpdate=ifUpdate;
	}

	private static App app = null;
	private static Set<Activity> mActivityList = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

	public static App getInstance() {
		if (app == null) 
			app = new App();
		return app;
	}
	
	
	public void addActivity(Activity activity){
		mActivityList.add(activity);
	}
	
	
	public static void setLoginFirst(Activity context,String fileName,boolean isFirst){
		Cookie mCookie = new Cookie(context,"initUserData");
		mCookie.putVal(fileName, isFirst);
	}
	
	public static boolean getLoginFirst(Activity context,String fileName){
		Cookie mCookie = new Cookie(context,"initUserData");
		return mCookie.getBool(fileName);
	}
	
	public static void setThemeName(Activity context,String themeName){
		Cookie mCookie = new Cookie(context,"appConfig");
		mCookie.putVal("theme_name", themeName);
	}
	
	public static String getThemeName(Activity context){
		Cookie mCookie = new Cookie(context,"appConfig");
		return mCookie.getVal("theme_name");
	}
	
	public static void exit() {

		for (Activity activity : mActivityList) {
			if (activity != null) {
				activity.finish();
			}
		}
	}

	public static void exit(Class activityClass) {
		for (Activity activity : mActivityList) {
			if (activity != null) {
				// getClass().equals matches the exact class only; instances of subclasses of
				// activityClass stay open.
				if (activity.getClass().equals(activityClass))
					activity.finish();
			}
		}
	}
}
