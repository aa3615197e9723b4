// Stands in for the payment SDK's payer: nothing is paid; it answers unpaid unless a test's own setNextResult call says otherwise.
package com.alipay.android.lib;

import android.app.Activity;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

public class MobileSecurePayer {
	private static String nextStatus = null;
	private static final Set<String> issued = new HashSet<String>();

	/** For tests only: the resultStatus (e.g. "9000") that the next pay() reports; after it, unpaid again. */
	public static synchronized void setNextResult(String resultStatus) {
		nextStatus = resultStatus;
	}

	static synchronized boolean isIssued(String result) {
		return issued.contains(result);
	}

	/**
	 * No payment service is called; the result is posted at once.
	 */
	public boolean pay(String info, Handler handler, int what, Activity activity) {
		String result;
		synchronized (MobileSecurePayer.class) {
			String status = nextStatus == null ? "4000" : nextStatus;
			nextStatus = null;
			result = "resultStatus={" + status + "};memo={" + ("9000".equals(status) ? "支付成功" : "未支付") + "};result={" + info + "}";
			issued.add(result);
		}
		handler.obtainMessage(what, result).sendToTarget();
		return true;
	}
}
