// Stands in for the payment SDK's result signature check: only results the stand-in payer issued pass.
package com.alipay.android.lib;

public class ResultChecker {
	private final String content;

	public ResultChecker(String content) {
		this.content = content;
	}

	/** 1: 验签失败 */
	public int checkSign() {
		return MobileSecurePayer.isIssued(content) ? 0 : 1;
	}
}
