// Stands in for the payment SDK's service check: the (stand-in) payment service is always present.
package com.alipay.android.lib;

import android.app.Activity;

public class MobileSecurePayHelper {
	public MobileSecurePayHelper(Activity activity) {
	}

	/**
	 * Always true here; the payment SDK checks whether its service is installed.
	 */
	public boolean detectMobile_sp() {
		return true;
	}
}
