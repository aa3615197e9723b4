/*
 * Shows a web page and title passed in the launching Intent's webUrl and webTitle extras, in a
 * WebView with JavaScript and DOM storage enabled. The host of the starting URL is kept in
 * homeHost. Each link the page follows is loaded in the same WebView. When the user is logged in
 * and the link's host matches homeHost, the current user id is appended as a uid query parameter.
 * The back button returns to PercenterActivity.
 */
package com.soltazo.android.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.soltazo.android.cache.CommonCache;

public class UserWebActivity extends Activity {
	final Activity context = this;
	WebView webView = null;
	TextView titleTextView = null;
	private String homeHost = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_web);

		App.getInstance().addActivity(this);
		ImageButton ibtn = (ImageButton) this.findViewById(R.id.user_web_back);
		ibtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				backToMain();
			}
		});

		titleTextView = (TextView) findViewById(R.id.user_web_title);
		webView = (WebView) findViewById(R.id.percenter_user_web);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.setClickable(true);
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setDomStorageEnabled(true);

		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportMultipleWindows(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setAllowFileAccess(true);
		webView.setInitialScale(1);

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				// progress是进度条的刻度，最大为100
				context.setProgress(progress * 100);
			}
		});
		webView.setWebViewClient(new WebViewClient() {

			// Returning true after loadUrl keeps all navigation inside this WebView. For a
			// logged-in user on the home host, "page?x=1" becomes "page?x=1&uid=<id>" and "page"
			// becomes "page?uid=<id>"; links to other hosts load unchanged.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (CommonCache.curUserInfo.getIsLogin() && isHomeHost(url)) {
					if (url.contains("?")) {
						url += "&uid=" + CommonCache.curUserInfo.getUserId();
					} else {
						url += "?uid=" + CommonCache.curUserInfo.getUserId();
					}
				}
				view.loadUrl(url);
				return true;
			}
		});

		Intent intent = getIntent();
		String webUrl = intent.getStringExtra("webUrl");
		String webTitle = intent.getStringExtra("webTitle");
		// Without a webUrl extra, homeHost stays null, so isHomeHost is always false and no uid is
		// ever appended.
		if (webUrl != null) {
			homeHost = Uri.parse(webUrl).getHost();
		}

		webView.loadUrl(webUrl);
		titleTextView.setText(webTitle);
	}

	/**
	 * Returns false for a null URL, a null homeHost, or a URL whose parsed host is null, as with
	 * opaque schemes such as javascript:. Only the host is compared, ignoring case; scheme and
	 * port are not checked.
	 */
	private boolean isHomeHost(String url) {
		if (homeHost == null || url == null) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(homeHost);
	}

	public void backToMain() {
		Intent bintent = new Intent(getApplicationContext(),
				PercenterActivity.class);
		startActivity(bintent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
