// Stands in for the payment SDK's order helper: the order text from the given values; no key, nothing is really signed.
package com.alipay.android.lib;

public class AlipayHelper {
	public static String getOrderInfo(String subject, String tradeNo, String body, String price) {
		return "trade_no=\"" + tradeNo + "\"&subject=\"" + subject + "\"&body=\"" + body + "\"&price=\"" + price + "\"";
	}

	public static String getSignType() {
		return "sign_type=\"none\"";
	}

	public static String sign(String signType, String content) {
		return "";
	}
}
