/*
 * Shows the user's purchased books in two tabs, all books and not yet downloaded, by swapping
 * fragments inside one frame container through switchFragment. Each tab click first checks the
 * login state in CommonCache and then calls checkNull. checkNull either reads the encrypted cached
 * book list and returns true, or starts a background fetch and returns false. Only on true is a
 * list fragment or the not-logged-in fragment shown, chosen by the ifNull flag that checkNull
 * sets. onCreate builds the views and fileTools before simulating a click on the left tab, because
 * that click needs both.
 */
package com.soltazo.android.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.soltazo.android.cache.CommonCache;
import com.soltazo.android.cache.URLConfig;
import com.soltazo.android.utils.AESHelper;
import com.soltazo.android.utils.CustomerHttpClient;
import com.soltazo.android.utils.FileTools;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BoughtActivity extends FragmentActivity implements View.OnClickListener {

	private RadioButton rdo_menu_top_all, rdo_menu_top_waittingdown;// 全部图书、未下载按钮

	/**
	 * Both list fragments are created once and reused, so switchFragment adds each only on first
	 * use and afterwards only shows or hides it.
	 */
	private Fragment_AllBooks fragment_AllBooks = new Fragment_AllBooks();
	private Fragment_Unload fragment_Unload = new Fragment_Unload();

	private LinearLayout ll_b_l, ll_b_r;
	private TextView tv_b_l, tv_b_r;
	private ImageView iv_b_l, iv_b_r;

	private ImageView iv_return;

	private FrameLayout container;// 子界面容器

	private FileTools fileTools;

	/**
	 * Set by checkNull to true when the cached list reports a totalcount of "0", which makes every
	 * tab show Fragment_UnLogin; a read that fails leaves it unchanged.
	 */
	private boolean ifNull = false;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bought_books);
		// 将本Activity添加到管理数组内
		App.getInstance().addActivity(BoughtActivity.this);
		// 初始化UI
		initUI();

		// Must be set before the performClick below, since checkNull reads and writes the cached
		// list through it.
		fileTools = new FileTools(this);

		if (CommonCache.curUserInfo.getIsLogin()) {
			String userid = CommonCache.curUserInfo.getUserId();
			if (userid != null) {
				Log.v("xxx", "当前登陆用户的id：    " + userid);
			}
		} else {
			// When not logged in, the not-logged-in fragment sits under a dialog the user can
			// dismiss; the click at the end of onCreate switches to another Fragment_UnLogin
			// anyway.
			switchFragment(R.id.container, new Fragment_UnLogin());
			View view = LayoutInflater.from(this).inflate(R.layout.dialog, null);
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCancelable(true);
			// show() comes before setContentView because AlertDialog installs its own layout when
			// first shown, which would replace a view set earlier.
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(view);
			Button button = (Button) view.findViewById(R.id.bt_dialog);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		// Runs onClick for the left layout, which highlights that tab and loads all books, so the
		// screen opens on the all-books tab.
		ll_b_l.performClick();
	}

	private void initUI() {
		// 初始化视图控件
		ll_b_l = (LinearLayout) findViewById(R.id.ll_b_l);
		ll_b_r = (LinearLayout) findViewById(R.id.ll_b_r);
		tv_b_l = (TextView) findViewById(R.id.tv_b_l);
		tv_b_r = (TextView) findViewById(R.id.tv_b_r);
		iv_b_l = (ImageView) findViewById(R.id.iv_b_l);
		iv_b_r = (ImageView) findViewById(R.id.iv_b_r);

		container = (FrameLayout) findViewById(R.id.container);
		iv_return = (ImageView) findViewById(R.id.iv_return);

		rdo_menu_top_all = (RadioButton) findViewById(R.id.rdo_menu_top_all);
		rdo_menu_top_waittingdown = (RadioButton) findViewById(R.id.rdo_menu_top_waittingdown);

		// 把点击事件委托给本Activity，本Activity实现了OnClickListener接口
		iv_return.setOnClickListener(this);
		rdo_menu_top_all.setOnClickListener(this);
		rdo_menu_top_waittingdown.setOnClickListener(this);

		ll_b_l.setOnClickListener(this);
		ll_b_r.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The top radio buttons and the bottom layouts act in pairs: rdo_menu_top_all and ll_b_l
		// show fragment_AllBooks, the other two show fragment_Unload; only the layout cases
		// restyle the tab labels and indicator images.
		switch (v.getId()) {
		case R.id.iv_return:
			Log.v("xxx", "返回");
			finish();
			break;
		case R.id.rdo_menu_top_all:
			Log.v("xxx", "全部图书");
			if (CommonCache.curUserInfo.getIsLogin()) {
				String userid = CommonCache.curUserInfo.getUserId();
				// With no cached list, checkNull fetches it on its own thread and taps this tab
				// again once it is saved; until then nothing is switched.
				if (!checkNull(v)) break;
				// A logged-in user whose id is null also gets Fragment_UnLogin, as does a user
				// whose cached list is empty.
				if (userid != null && !ifNull) {
					switchFragment(R.id.container, fragment_AllBooks);
				} else {
					switchFragment(R.id.container, new Fragment_UnLogin());
				}

			} else {
				// A new Fragment_UnLogin is built on each such click, so switchFragment adds it as
				// another fragment and hides all the others.
				switchFragment(R.id.container, new Fragment_UnLogin());
			}
			break;
		case R.id.rdo_menu_top_waittingdown:
			Log.v("xxx", "未下载");
			if (CommonCache.curUserInfo.getIsLogin()) {
				String userid = CommonCache.curUserInfo.getUserId();
				if (!checkNull(v)) break;
				if (userid != null && !ifNull) {
					Log.v("xxx", "当前登陆用户的id：    " + userid);
					switchFragment(R.id.container, fragment_Unload);
				} else {
					switchFragment(R.id.container, new Fragment_UnLogin());
				}
			} else {
				switchFragment(R.id.container, new Fragment_UnLogin());
			}
			break;
		case R.id.ll_b_l:
			tv_b_l.setTextColor(getResources().getColor(R.color.color__ll));
			tv_b_r.setTextColor(Color.BLACK);
			iv_b_l.setVisibility(View.VISIBLE);
			iv_b_r.setVisibility(View.INVISIBLE);
			if (CommonCache.curUserInfo.getIsLogin()) {
				String userid = CommonCache.curUserInfo.getUserId();
				// v is passed so the background fetch re-clicks this same layout, which applies
				// the tab styling again before switching.
				if (!checkNull(v)) break;
				if (userid != null && !ifNull) {
					switchFragment(R.id.container, fragment_AllBooks);
				} else {
					switchFragment(R.id.container, new Fragment_UnLogin());
				}

			} else {
				switchFragment(R.id.container, new Fragment_UnLogin());
			}
			break;
		case R.id.ll_b_r:
			tv_b_l.setTextColor(Color.BLACK);
			iv_b_l.setVisibility(View.INVISIBLE);
			tv_b_r.setTextColor(getResources().getColor(R.color.color__ll));
			iv_b_r.setVisibility(View.VISIBLE);
			if (CommonCache.curUserInfo.getIsLogin()) {
				String userid = CommonCache.curUserInfo.getUserId();
				if (!checkNull(v)) break;
				if (userid != null && !ifNull) {
					Log.v("xxx", "当前登陆用户的id：    " + userid);
					switchFragment(R.id.container, fragment_Unload);
				} else {
					switchFragment(R.id.container, new Fragment_UnLogin());
				}
			} else {
				switchFragment(R.id.container, new Fragment_UnLogin());
			}
			break;
		}

	}

	/**
	 * Adds the fragment if it is not yet attached, then shows it and hides every other fragment
	 * the manager holds, all in one transaction. commitAllowingStateLoss does not throw if the
	 * commit lands after the activity saved its state, for example from the delayed re-click, and
	 * the returned value is the commit's id. A null fragment commits an empty transaction.
	 */
	public synchronized int switchFragment(int containerViewId, Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// 如果当前需要显示的Fragment不为空继续
		if (fragment != null) {
			// 如果对应的Fragment没有被添加到当前Activity
			if (!fragment.isAdded()) {
				try {
					// If add throws IllegalStateException, it is only logged and the show/hide
					// loop and commit still run.
					transaction.add(containerViewId, fragment);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			// 显示目标Fragment，隐藏其余的Fragment
			if (fragmentManager.getFragments() != null)
				for (Fragment f : fragmentManager.getFragments()) {
					if (f == fragment) {
						transaction.show(f);
					} else {
						transaction.hide(f);
					}
				}
		}
		// 任意状态下提性使用commit方法
		return transaction.commitAllowingStateLoss();
	}

	/**
	 * Reads the book list from the encrypted "BookList" file if it exists and returns true. Otherwise
	 * it returns false and fetches up to 1000 entries from the server on its own thread, caches them
	 * encrypted and then taps the given tab again. Once the file exists it is reused, so the server
	 * is asked again only after it is removed; a list with no books, or one that can't be read, is
	 * removed once read.
	 */
	public boolean checkNull(final View tab) {
		Log.v("xxx", "checkNull");
		final String userid = CommonCache.curUserInfo.getUserId();
		String response = null;
		JSONObject jsObj = null;
		try {
			if (fileTools.isFileExsit("BookList")) {
				Log.v("xxx", "response存在,直接读取");
				String encrypted = fileTools.readByPath(fileTools.DirPath + "BookList");
				response = AESHelper.decrypt(encrypted, AESHelper.pubKey);
			} else {
				Log.v("xxx", "不存在，网络获取并保存在本地");
				// The request runs off the UI thread; the caller gets false at once and shows
				// nothing until the re-click below.
				new Thread() {
					public void run() {
						String response = CustomerHttpClient.get(URLConfig.menu_top_allBooks + "page=" + "1" + "&" + "pagesize=" + "1000"
								+ "&" + "type=ys" + "&" + "uid=" + userid);
						String encrypted = AESHelper.encrypt(response, AESHelper.pubKey);
						try {
							fileTools.saveToSDCard("BookList", encrypted);
						} catch (IOException e) {
							e.printStackTrace();
						}
						// The re-click must run on the UI thread, since it changes views and
						// fragments. It fires only if the file was saved and the activity is not
						// finishing, so a failed save does not start an endless round of fetches.
						runOnUiThread(new Runnable() {
							public void run() {
								if (fileTools.isFileExsit("BookList") && !isFinishing()) {
									tab.performClick();
								}
							}
						});
					}
				}.start();
				return false;
			}

			jsObj = new JSONObject(response);
			// getString throws JSONException when "totalcount" is absent. It is caught below,
			// leaves ifNull unchanged and removes the saved list, so the next visit asks again.
			String maxcount = jsObj.getString("totalcount");
			// For example, totalcount "0" sets ifNull and deletes the file, so the next click
			// fetches again; "12" clears ifNull and the list fragments are shown.
			if (maxcount.equalsIgnoreCase("0")) {
				ifNull = true;
				fileTools.deleteFile(new File(fileTools.DirPath, "BookList"));
			} else {
				ifNull = false;
			}
		} catch (JSONException | RuntimeException e) {
			// 本地列表有误或无法解密时删除
			e.printStackTrace();
			fileTools.deleteFile(new File(fileTools.DirPath, "BookList"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// This also runs on the early return false path, since finally runs when the try block
			// returns.
			System.gc();
		}
		return true;
	}
}
