// Stands in for the ShareSDK social-sharing library: initSDK does nothing (the app shares nothing).
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	/**
	 * Does nothing here, unlike ShareSDK, which initialises itself.
	 */
	public static void initSDK(Context context) {
	}
}
