package com.soltazo.android.utils;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class CustomerHttpClient {
	private static final int TIMEOUT = 5000;

	/** GET请求，返回200应答的UTF-8文本，任何失败返回null */
	public static String get(String url) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
			Log.v("xxx", "statuscode : " + statusCode + " " + url);
		} catch (Exception e) {
			Log.v("xxx", "request failed: " + url + " " + e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}
}
