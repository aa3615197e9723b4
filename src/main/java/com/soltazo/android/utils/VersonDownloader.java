package com.soltazo.android.utils;

import com.soltazo.android.cache.URLConfig;
import com.soltazo.android.main.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/** 查询服务器上的最新版本 */
public class VersonDownloader {
	private static VersonDownloader instance;

	private String version;
	private String downloadUrl;
	private String downloadMsg;

	public static synchronized VersonDownloader getInstance() {
		if (instance == null) {
			instance = new VersonDownloader();
		}
		return instance;
	}

	/** 请求服务器，保存版本号、下载地址和提示信息；无应答时均为null */
	public void checkNewVersion() {
		version = null;
		downloadUrl = null;
		downloadMsg = null;
		String response = CustomerHttpClient.get(URLConfig.verson_update_url + "1");
		if (response == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject(response);
			version = json.optString("version", null);
			downloadUrl = json.optString("url", null);
			downloadMsg = json.optString("msg", null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 服务器版本比当前安装版本新时为true */
	public boolean isUpdate() {
		return version != null && compareVersion(version, MainActivity.versionName) > 0;
	}

	public String getDownloadVersion() {
		return version;
	}

	public String getVersion() {
		return version;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getDownloadMsg() {
		return downloadMsg;
	}

	/** 逐段比较以点分隔的数字版本号 */
	private static int compareVersion(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = (b == null ? "" : b).split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int na = i < pa.length ? toInt(pa[i]) : 0;
			int nb = i < pb.length ? toInt(pb[i]) : 0;
			if (na != nb) {
				return na > nb ? 1 : -1;
			}
		}
		return 0;
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
