/*
 * Shows the logged-in user's book list from the server and drives downloading a chosen book, with
 * a purchase step when the server refuses the full file. onActivityCreated fills booklist on a
 * worker thread, falling back to an AES-encrypted local copy, and BookAdapter renders it. A row's
 * download button, after a confirm dialog, sets bookid, clears any older local copy or library
 * record and calls sendRequestForTryRead, which checks book info and pay permission. That call
 * then either runs download or, through msgHandler message 10, offers payment via go2Alipay, whose
 * result returns as message 1001 and leads to download, which registers the book and opens
 * MainActivity.
 */
package com.soltazo.android.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.lib.AlipayHelper;
import com.alipay.android.lib.BaseHelper;
import com.alipay.android.lib.MobileSecurePayHelper;
import com.alipay.android.lib.MobileSecurePayer;
import com.alipay.android.lib.ResultChecker;
import com.soltazo.android.cache.CommonCache;
import com.soltazo.android.cache.URLConfig;
import com.soltazo.android.entity.BookList;
import com.soltazo.android.utils.AESHelper;
import com.soltazo.android.utils.CustomerHttpClient;
import com.soltazo.android.utils.FileTools;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.geometerplus.android.util.Alert;
import org.geometerplus.android.util.ImageHelper;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.Library;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_AllBooks extends Fragment {
	private View view;
	private BookAdapter adapter;
	/**
	 * Filled by the worker thread in onActivityCreated and then handed, as the same list object,
	 * to BookAdapter once that thread finishes.
	 */
	private List<BookList> booklist;
	/**
	 * Last server reply kept by sendRequestForTryRead; it holds the book-info reply first and is
	 * then overwritten by the pay-check reply.
	 */
	private String response;
	private FileTools fileTools;
	/** 标识书架在后台是否存在 */
	private boolean inLibrary = false;
	private BookStoreActivity.FileUtils fileUtils = new BookStoreActivity.FileUtils();
	/**
	 * Must be set before message 10 is sent, because case 10 shows it in the confirm dialog; when
	 * the pay request itself fails it keeps its previous text.
	 */
	public String msgStr = ""; // 服务器返回的支付提示信息
	/**
	 * Read by download() to choose a partfile request (1) or an endfile request (any other value);
	 * sendRequestForTryRead sets it.
	 */
	int type = 2;// 全本，默认
	int bookFileTotalSize = 0;
	int bookFileCurSize = 0;
	private ListView listView;
	/**
	 * Parsed from totalcount in the list reply; a non-numeric value throws NumberFormatException,
	 * which is caught as a RuntimeException and reported by message 1.
	 */
	private int bookCount;
	/** 当前图书id */
	private String bookid;
	/**
	 * Built by sendRequestForTryRead and read by download(), so download must follow a successful
	 * info request.
	 */
	private Book book;

	/** 支付进度框 */
	private ProgressDialog mProgress = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null root the attach flag has no effect and the inflated layout itself is
		// returned and kept in the field.
		view = inflater.inflate(R.layout.fragment_allbooks, null, true);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Looked up here so onActivityCreated, which runs afterwards, can attach the adapter to
		// it.
		listView = (ListView) view.findViewById(R.id.lv_allbooks);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		fileTools = new FileTools(getActivity());
		booklist = new ArrayList<BookList>();
		// Without a login an empty adapter is attached, returnType is set to 7 and
		// UserLoginActivity is started; no list request is made.
		if (!CommonCache.curUserInfo.getIsLogin()) {
			adapter = new BookAdapter(getActivity(), booklist);
			listView.setAdapter(adapter);
			CommonCache.returnType = 7;
			Toast.makeText(getActivity(), "您尚未登录，请登录", Toast.LENGTH_SHORT)
					.show();
			Intent nextIntent = new Intent(getActivity(), UserLoginActivity.class);
			startActivity(nextIntent);
		} else {
			final String userid = CommonCache.curUserInfo.getUserId();
			if (userid != null) {
				Log.v("xxx", "当前登陆用户的id：    " + userid);
			}
			// 网络请求放在子线程，取完后在主线程显示列表
			new Thread() {
				public void run() {
					JSONObject data = new JSONObject();
					try {
						// 每次从网络获取最新列表，获取失败时读取本地保存的列表
						String response = CustomerHttpClient.get(URLConfig.menu_top_allBooks
								+ "page=" + 1 + "&" + "pagesize=" + 1000 + "&" + "type="
								+ "ys" + "&" + "uid=" + userid);
						// A null reply is treated as a network failure: the list saved by an
						// earlier successful run is read and decrypted with the same key used to
						// save it.
						if (response == null) {
							Log.v("xxx", "网络获取失败，读取本地保存的列表");
							String encrypted = fileTools.readByPath(fileTools.DirPath
									+ "BookList");
							response = AESHelper.decrypt(encrypted, AESHelper.pubKey);
						}
						// Fresh and local replies go through the same parsing; if sys_code is not
						// "1", nothing is added to booklist and nothing is saved.
						JSONObject result = new JSONObject(response);
						if (result.getString("sys_code").equalsIgnoreCase("1")) {
							bookCount = Integer.parseInt(result.getString("totalcount"));
							JSONArray array = result.getJSONArray("item");
							// Each item becomes one BookList; a missing key throws JSONException,
							// leaving the items parsed before it in booklist.
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = array.getJSONObject(i);
								String bookinfoid = object.getString("bookinfoid");
								String cover = object.getString("cover");
								String bookname = object.getString("bookname");
								String author = object.getString("author");
								String btime = object.getString("btime");
								String endbook = object.getString("endbook");
								BookList bookList = new BookList(bookinfoid, cover,
										bookname, author, btime, endbook);
								booklist.add(bookList);
							}
							// 列表正确才保存在本地
							String encrypted = AESHelper.encrypt(response, AESHelper.pubKey);
							fileTools.saveToSDCard("BookList", encrypted);
						}
					} catch (JSONException | RuntimeException e) {
						// 列表数据有误（含本地列表无法解密）时提示
						e.printStackTrace();
						// Message 1 shows the server-busy toast.
						msgHandler.sendEmptyMessage(1);
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						System.gc();
					}
					// Runs on the handler's thread on every path, failures included, so the
					// ListView is touched only there and the adapter is created after the worker
					// has stopped adding to booklist.
					msgHandler.post(new Runnable() {
						public void run() {
							adapter = new BookAdapter(getActivity(), booklist);
							listView.setAdapter(adapter);
							int headerViewsCount = listView.getHeaderViewsCount();
							Log.v("xxx", "HeaderViewsCount:    " + headerViewsCount);
						}
					});
				}
			}.start();
		}
	}

	/**
	 * 下载图片
	 */
	public static Bitmap getBitmapFromURL(String src) {
		// Blocking network read, so it belongs off the main thread; any IOException yields null,
		// and a stream that BitmapFactory cannot decode also yields null.
		Bitmap bitmap = null;
		HttpURLConnection connection = null;
		try {
			Log.e("src", src);
			URL url = new URL(src);
			connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
			input.close();
			Log.e("Bitmap", "returned");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Exception", e.getMessage());
		} finally {
			if (connection != null) {
				// The connection is released on every outcome; the input stream is closed only on
				// success.
				connection.disconnect();
			}
		}
		return bitmap;
	}

	/**
	 * Stores the type in the field first because download() reads this.type later, after this
	 * dialog task ends.
	 */
	private void sendRequestForTryRead(int type) {
		this.type = type;

		// A fresh Book each time; for any type other than 1 it is replaced below by the result of
		// the cache lookup.
		book = new Book();

		Alert.dialogTask(getActivity(), "正在获取图书信息,请稍候!",
				new Alert.ICallback<Boolean>() {
					@Override
					public Boolean execTack() {
						// Starts true and every failure path sets it false, so handUI starts
						// download() only when the info parsed and, for type 2, the server
						// answered down=yes.
						boolean b = true;
						try {
							// Up to three attempts; if all return null, building the JSONObject
							// from null throws and the outer catch sends message 4.
							response = CustomerHttpClient
									.get(URLConfig.book_info_url + "?id="
											+ bookid);
							if (response == null) {
								// reload again
								response = CustomerHttpClient
										.get(URLConfig.book_info_url + "?id="
												+ bookid);
								Log.v("xxx", response + "");

								if (response == null) {
									// reload again
									response = CustomerHttpClient
											.get(URLConfig.book_info_url
													+ "?id=" + bookid);
								}
								Log.v("xxx", response + "");
							}

							// 根据请求结果判定是否取到服务器端的数据
							JSONObject root = new JSONObject(response);
							// Name and ISBN are set before the lookup so the object passed to
							// SearchByBookName already carries them.
							book.setBookname(root.getString("bookname"));
							book.setIsbn(root.getString("isbn"));
							// Type 1 marks the record as new with id -1; otherwise book becomes
							// whatever SearchByBookName returns and gets the server's endbook.
							if (type == 1) {
								book.setMyId(-1);
							} else {
								book = CommonCache.SearchByBookName(book);
								book.setEndbook(root.getString("endbook"));
							}
							book.setServerBookId(bookid);
							book.setCover(root.getString("cover"));
							book.setMaxcover(root.getString("maxcover"));
							book.setLocalUserId(CommonCache.curUserInfo
									.getUserId());

							// check是否图书已下载
							checkIsDownloaded(book.getBookname(), type);
							book.setAuthor(root.getString("author"));
							// 标识价格,下载
							book.setPrice(root.getString("price"));
							book.setPartbook(root.getString("partbook"));
							book.setType(root.getString("type"));

							// Full downloads need the server's permission: down=yes allows it, and
							// anything else stores msg in msgStr before sending message 10, whose
							// dialog shows msgStr.
							if (type == 2) {
								// 在下载全本之前 请求服务器确认是否可以下载
								try {
									// The uid parameter is sent only for a logged-in user.
									if (CommonCache.curUserInfo.getIsLogin()) {
										response = CustomerHttpClient
												.get(URLConfig.book_pay_url
														+ "?id="
														+ bookid
														+ "&uid="
														+ CommonCache.curUserInfo
																.getUserId());
									} else {
										response = CustomerHttpClient
												.get(URLConfig.book_pay_url
														+ "?id=" + bookid);
									}
									JSONObject root1 = new JSONObject(response);
									if ("yes".equalsIgnoreCase(root1
											.getString("down"))) {
										b = true;
									} else {
										b = false;
										msgStr = root1.getString("msg");
										msgHandler.sendEmptyMessage(10);
									}
								} catch (Exception e) {
									msgHandler.sendEmptyMessage(10);
									e.printStackTrace();
									b = false;
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
							b = false;
							msgHandler.sendEmptyMessage(4);
						}
						return b;
					}

					@Override
					public void handUI(Boolean isDown) {
						// Download starts only on true; on false the user has already been told
						// through msgHandler.
						if (isDown) {
							download();
						}
					}
				});

	}

	// 首先调用支付宝支付接口
	public void go2Alipay() {
		// Called by execShopRunnable on a worker thread after the purchase dialog, and by message
		// 14 on the handler thread; it makes a blocking request and hands the order to
		// MobileSecurePayer, whose result arrives as message 1001.
		JSONObject obj = new JSONObject();
		try {
			// 根据图书id取得服务器端的图书信息
			String response = CustomerHttpClient
					.get(URLConfig.book_info_url + "?id=" + bookid);
			// No reply: message 4 shows the network toast and no order is made.
			if (response == null) {
				msgHandler.sendEmptyMessage(4);
			} else {
				// Absent fields fall back to empty text and price to "0"; the yuan sign is
				// stripped, so "￥12.50" becomes "12.50".
				JSONObject root = new JSONObject(response);
				String bookinfoId = "";
				if (root.has("bookinfoid")) {
					bookinfoId = root.getString("bookinfoid");
				}
				String bName = "";
				if (root.has("bookname")) {
					bName = root.getString("bookname");
				}
				String bAuthor = "";
				if (root.has("author")) {
					bAuthor = root.getString("author");
				}
				String bbook = "";
				if (root.has("aboutbook")) {
					bbook = root.getString("aboutbook");
				}
				String bPrice = "0";
				if (root.has("price")) {
					bPrice = root.getString("price").replace("￥", "");
				}
				try {
					// 判断图书基本信息的完整性
					if ("".equals(bName)) {
						Toast.makeText(getActivity(), "图书信息不完整,请重试",
								Toast.LENGTH_SHORT).show();
					} else {

						// 生成订单信息及签名
						String orderInfo = AlipayHelper.getOrderInfo(bName, bookid + "_" +CommonCache.curUserInfo
                                .getUserId(), bAuthor + ":" + bName + "," + bbook, bPrice);

						// The order id is bookid + "_" + user id, e.g. book 57 and user 9 give
						// "57_9", and the description is "author:name,about". The order string is
						// signed, then only the signature is URL-encoded and quoted before the
						// sign type text is appended.
						String signType = AlipayHelper.getSignType();
						String strsign = AlipayHelper.sign(signType, orderInfo);
						Log.v("sign:", strsign);
						strsign = URLEncoder.encode(strsign); // 仅需对sign做URL编码
						// 完整的符合支付宝参数规范的订单信息
						final String info = orderInfo + "&sign=" + "\"" + strsign
								+ "\"" + "&" + AlipayHelper.getSignType();
						Log.v("orderInfo:", info);
						// pay gets msgHandler and 1001, so its outcome is handled in case 1001;
						// the paying progress dialog is shown only when pay returns true, and
						// closeProgress first drops any earlier one so mProgress holds at most
						// one.
						MobileSecurePayer msp = new MobileSecurePayer();
						boolean bRet = msp.pay(info, msgHandler, 1001,
								getActivity());
						if (bRet) {
							closeProgress();
							mProgress = BaseHelper.showProgress(getActivity(),
									null, "正在支付", false, true);
						}

					}
				} catch (Exception e) {
					// A failure while building or signing the order shows the remote-call-failed
					// text.
					Toast.makeText(getActivity(), R.string.remote_call_failed,
							Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Dismisses and forgets the payment progress dialog; nulling the field makes repeated calls do
	 * nothing, and a failing dismiss is only logged.
	 */
	public void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans CommonCache.allBooks for a book whose name matches case-insensitively and whose kind
	 * matches type: for 2, an entry with non-empty endbook; for 1, one whose endbook is null or
	 * empty. Returns true on the first match; a null or empty name always gives false. Example:
	 * name "abc", type 2, entry "ABC" with endbook "x.epub" gives true.
	 */
	public boolean checkIsDownloaded(String bookName, int type) {
		boolean b = true;
		Iterator<Book> it = CommonCache.allBooks.iterator();
		while (it.hasNext()) {
			Book bbk = it.next();
			if (bookName != null && !"".equals(bookName)
					&& bookName.equalsIgnoreCase(bbk.getBookname())
					&& ((type == 2 && bbk.getEndbook() != null && !""
							.equals(bbk.getEndbook())) || (type == 1 && (bbk
							.getEndbook() == null || ""
							.equals(bbk.getEndbook()))))) {// 判断本地是否已下载对应的全本或试读
				return b;
			}
		}
		return false;
	}

	/**
	 * check the partner or seller 商户PID
	 */
	private boolean checkInfo() {
		// Returns false only when either string is null or empty; both literals here are
		// non-empty, so it returns true.
		String partner = "YOUR_PARTNER_ID";
		String seller = "YOUR_SELLER_ID";
		if (partner == null || partner.length() <= 0 || seller == null
				|| seller.length() <= 0)
			return false;
		return true;
	}

	/**
	 * 返回到主界面
	 */
	public void backToMain(boolean isFromDown) {
		// bookStoreUrl is copied from bookDetailUrl before leaving, and isFromDown tells
		// MainActivity whether a download was just started (true from download(), false from
		// message 0).
		CommonCache.bookStoreUrl = CommonCache.bookDetailUrl;
		Intent bintent = new Intent(getActivity(), MainActivity.class);
		bintent.putExtra("isFromDown",isFromDown);
		Log.v("xxx", "下载 5 ");
		startActivity(bintent);// 跳转到书架界面
		Log.v("xxx", "下载 5-1 ");
		getActivity().overridePendingTransition(R.anim.push_right_out,
				R.anim.push_right_in);
	}

	/**
	 * Must run after sendRequestForTryRead has filled book and type. It asks the server for the
	 * file address with an AES-encrypted JSON param, records the book locally and hands it to
	 * MainActivity; the book file itself is not fetched in this method.
	 */
	private void download() {
		Log.v("xxx", "准备下载");
		Alert.dialogTask(getActivity(), "正在准备下载..",
				new Alert.ICallback<Boolean>() {
					@Override
					public Boolean execTack() {
						JSONObject data = new JSONObject();
						try {
							// Type 1 asks for the partbook as partfile; anything else asks for the
							// endbook as endfile and adds the user id.
							if (type == 1) {
								data.put("type", "partfile");
								data.put("fname", book.getPartbook());
							} else {
								data.put("type", "endfile");
								data.put("fname", book.getEndbook());
								data.put("uid", CommonCache.curUserInfo
										.getUserId());
							}
							data.put("key", "YOUR_DOWNLOAD_KEY");
							String response = CustomerHttpClient
									.get(URLConfig.book_download_url
											+ "?client=android&param="
											+ AESHelper.encrypt(
													data.toString(),
													AESHelper.pubKey));
							JSONObject root = new JSONObject(response);
							Log.v("xxx", response);
							// Only sys == "1" proceeds; any other value gives message 1, and a
							// parse or network error gives message 4.
							if ("1".equalsIgnoreCase(root.getString("sys"))) {
								// 下载图书文件地址
								String fileUrl = root.getString("file");
								book.setFileUrl(fileUrl);// 要用来下载用
								book.setInstalltype(2);
								Log.v("xxx", "下载 2 ");

								BookStoreActivity.HttpDownloader httpDownloader = BookStoreActivity.HttpDownloader
										.getInstance();
								String coverpath = null;
								String[] savenames = null;
								// An empty endbook marks a trial copy, kept under a shared trial
								// folder; otherwise files go under a folder named by the user id.
								if ("".equals(book.getEndbook())) {// 表示是试读
									coverpath = "/yanshangBookTry/cover/";
								} else {
									coverpath = "/yanshangBook/"
											+ CommonCache.curUserInfo
													.getUserId() + "/cover/";
								}

								// The saved name is the last path segment of the cover address,
								// e.g. "img/a/c.jpg" saves as "c.jpg"; downFile returning -1
								// counts as failure, so there are at most three attempts and the
								// third result is not checked.
								if (book.getBookCover() != null) {// 表示封面不为空,有图片的情况
									savenames = book.getBookCover().split("/");
									// 封面下载失败时最多再试两次
									if (-1 == httpDownloader.downFile(
											book.getBookCover(), coverpath,
											savenames[savenames.length - 1], 2)) {
										if (-1 == httpDownloader.downFile(
												book.getBookCover(), coverpath,
												savenames[savenames.length - 1],
												2)) {
											httpDownloader
													.downFile(
															book.getBookCover(),
															coverpath,
															savenames[savenames.length - 1],
															2);
										}
									}
								}
								// From here bookCover is the local path external storage +
								// coverpath + file name; coverUrl below is rebuilt from that
								// path's last segment, so it names the same file.
								book.setBookCover(Environment
										.getExternalStorageDirectory()
										+ coverpath
										+ savenames[savenames.length - 1]);
								String[] coverUrls = book.getBookCover().split(
										"/");
								String coverRealUrl = Environment
										.getExternalStorageDirectory()
										+ coverpath
										+ coverUrls[coverUrls.length - 1];
								book.setCoverUrl(coverRealUrl);
								// book.File points where the book file is expected: trial copies
								// directly in the trial folder, full copies under the user's book
								// folder, both named by partbook.
								if ("".equals(book.getEndbook())) {// 表示是试读
									book.File = ZLFile
											.createFileByPath(Environment
													.getExternalStorageDirectory()
													+ "/yanshangBookTry/"
													+ book.getPartbook());
									Log.v("xxx",
											"插入数据库2："
													+ Environment
															.getExternalStorageDirectory()
													+ "/yanshangBookTry/"
													+ book.getPartbook());
								} else {// 表示全本
									Log.v("xxx", "下载 3 --全本");
									book.File = ZLFile
											.createFileByPath(Environment
													.getExternalStorageDirectory()
													+ "/yanshangBook/"
													+ CommonCache.curUserInfo
															.getUserId()
													+ "/book/"
													+ book.getPartbook());
								}
								Log.v("xxx", "下载3-1");
								book.setMyEncoding("cn");
								book.setMyLanguage("cn");

								book.setTitle(book.getBookname());
								book.setLanguage(book.getLanguage());

								// toBeDoneBook receives a copy of each field, with cover set to
								// the local cover path, myIsSaved false and progress 1.
								CommonCache.toBeDoneBook.setAboutbook(book
										.getAboutbook());
								CommonCache.toBeDoneBook.setAuthor(book
										.getAuthor());
								CommonCache.toBeDoneBook.setBookCover(book
										.getBookCover());
								CommonCache.toBeDoneBook.setBookname(book
										.getBookname());
								CommonCache.toBeDoneBook.setCover(book
										.getBookCover());
								CommonCache.toBeDoneBook.setCoverUrl(book
										.getCoverUrl());
								CommonCache.toBeDoneBook.setDirectory(book
										.getDirectory());
								CommonCache.toBeDoneBook.setEncoding(book
										.getEncoding());
								CommonCache.toBeDoneBook.setEndbook(book
										.getEndbook());
								CommonCache.toBeDoneBook.setFileUrl(book
										.getFileUrl());
								CommonCache.toBeDoneBook.setInstalltype(book
										.getInstalltype());
								CommonCache.toBeDoneBook.setIsbn(book.getIsbn());
								CommonCache.toBeDoneBook.setLanguage(book
										.getLanguage());
								CommonCache.toBeDoneBook.setMaxcover(book
										.getMaxcover());
								CommonCache.toBeDoneBook.setMyId(book.getMyId());
								CommonCache.toBeDoneBook.setMyIsSaved(false);
								CommonCache.toBeDoneBook.setMyTitle(book
										.getTitle());
								CommonCache.toBeDoneBook.setPartbook(book
										.getPartbook());
								CommonCache.toBeDoneBook.setPrice(book
										.getPrice());
								CommonCache.toBeDoneBook.setTitle(book
										.getTitle());
								CommonCache.toBeDoneBook.setType(book.getType());
								CommonCache.toBeDoneBook.setProgress(1);
								CommonCache.toBeDoneBook.setServerBookId(book
										.getServerBookId());
								CommonCache.toBeDoneBook.setLocalUserId(book
										.getLocalUserId());

								Log.v("xxx", "下载3-2");
								// Saving first and reloading allBooks afterwards lets
								// checkIsDownloaded and the library loop in getView see the new
								// record.
								book.save();// 保存记录到本地数据库
								Log.v("xxx", "下载3-3");

								CommonCache.allBooks = CommonCache
										.loadBooks();

								CommonCache.choosedBook = book;
								if (type == 1) {
								} else {
								}
								// Set before MainActivity opens; while it is true the download
								// button refuses new requests with message 21, and in this class
								// messages 3, 4, 8 and 11 clear it.
								CommonCache.isDownloadRunning = true;// 当前正在下载上
								backToMain(true);
							} else {
								// 下载出错了
								msgHandler.sendEmptyMessage(1);
							}
						} catch (Exception e) {
							e.printStackTrace();
							msgHandler.sendEmptyMessage(4);
						}
						// Always returns true; handUI only logs, since failures were already
						// reported through msgHandler.
						return true;
					}

					@Override
					public void handUI(Boolean result) {
						Log.v("xxx", "下载 4 ");
					}
				});
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the fragment, so
	 * worker threads send their outcomes here by what-code and the toasts, dialogs and download
	 * calls run on that thread.
	 */
	private final Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Returns to MainActivity with isFromDown false after a short toast.
			case 0:
				Toast.makeText(getActivity(), " ", Toast.LENGTH_SHORT).show();
				backToMain(false);
				break;
			case 1:
				Toast.makeText(getActivity(), "服务器忙，请稍后再试", Toast.LENGTH_SHORT)
						.show();
				break;

			// Codes 3, 4, 8 and 11 end a download attempt and clear isDownloadRunning so another
			// can start.
			case 3:
				CommonCache.isDownloadRunning = false;
				Toast.makeText(getActivity(), "该书已下载成功", Toast.LENGTH_SHORT)
						.show();
				break;
			case 4://下载已经停止,网络出错
				CommonCache.isDownloadRunning = false;
				Toast.makeText(getActivity(), "网络不给力，请重新再试",
						Toast.LENGTH_SHORT).show();
				break;
			// Only logs the two size fields.
			case 6:
				Log.i("File-Download", "正在下载，" + bookFileTotalSize + ","
						+ bookFileCurSize);

				break;

			case 8:
				Toast.makeText(getActivity(), "下载失败，请重试", Toast.LENGTH_SHORT)
						.show();
				CommonCache.isDownloadRunning = false;
				break;

			// After a purchase the download starts directly, without a new pay check.
			case 9:
				Toast.makeText(getActivity(), "已经购买成功，等待下载中...",
						Toast.LENGTH_SHORT).show();
				download(); // 直接调用下载方法
				break;
			// Offers a purchase with the server's msgStr text; on OK, payment goes on only if the
			// secure-pay helper is detected and checkInfo passes, and go2Alipay then runs on a new
			// thread because it makes a blocking request.
			case 10:// 不能直接下载，提示购买
				Alert.confirm(getActivity(), msgStr,
						new Alert.DialogCallback() {

							@Override
							public void ok() {
								MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(
										getActivity());

								boolean isMobile_spExist = mspHelper
										.detectMobile_sp();
								if (isMobile_spExist) {
									if (!checkInfo()) {
										BaseHelper.showDialog(getActivity(), "提示",
												"缺少partner或者seller，请在src/com/alipay/android/appDemo4/PartnerConfig.java中增加。",
												R.drawable.infoicon);
									} else {
										new Thread(execShopRunnable) {

										}.start();
									}
								}
							}

							@Override
							public void cancel() {

							}

						});

				break;

			case 11:
				CommonCache.isDownloadRunning = false;
				Toast.makeText(getActivity(), "网络不给力，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;

			// Codes 12 and 21 show the same busy toast; the download button sends 21.
			case 12:// 有图书正在下载

				Toast.makeText(getActivity(), "您有图书正在下载，请稍后下载",
						Toast.LENGTH_SHORT).show();
				break;
			case 14:
				go2Alipay();
				break;

			case 21:

				Toast.makeText(getActivity(), "您有图书正在下载，请稍后下载",
						Toast.LENGTH_SHORT).show();
				break;

			// Shows the toast for a full copy that is already recorded and present.
			case 102:
				Toast.makeText(getActivity(), "本地存在，请删除后继续下载...",
						Toast.LENGTH_SHORT).show();
				break;
			// Copies bookid from the bundle; the click handler also sets bookid directly, so this
			// repeats the same value once the message runs.
			case 100://取出图书id
				bookid = msg.getData().getString("curBookId");
				Log.v("xxx","bookId :  "+bookid);
				break;
			// The status is the text between "resultStatus={" and "};memo="; for
			// "resultStatus={9000};memo={}" start is 0 + 14 = 14 and end is 18, giving "9000". A
			// missing marker makes substring throw and the raw reply is shown. checkSign() == 1
			// counts as a failed signature; otherwise only "9000" starts download().
			case 1001: // 支付宝支付
				closeProgress();
				String strRet = (String) msg.obj;
				try {
					// 获取交易状态码
					String tradeStatus = "resultStatus={";
					int imemoStart = strRet.indexOf("resultStatus=");
					imemoStart += tradeStatus.length();
					int imemoEnd = strRet.indexOf("};memo=");
					tradeStatus = strRet.substring(imemoStart, imemoEnd);

					// 先验签通知
					ResultChecker resultChecker = new ResultChecker(strRet);
					if (resultChecker.checkSign() == 1) {
						BaseHelper
								.showDialog(
										getActivity(),
										"提示",
										getResources().getString(
												R.string.check_sign_failed),
										android.R.drawable.ic_dialog_alert);
					} else { // 验签成功后，判断付款状态
						if (tradeStatus.equals("9000")) {// 完成支付
							download();
						} else {// 支付失败
							BaseHelper.showDialog(getActivity(), "提示", "支付失败。交易状态码:"
									+ tradeStatus, R.drawable.infoicon);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					BaseHelper
							.showDialog(getActivity(), "提示", strRet, R.drawable.infoicon);
				}

				break;
			default:
				break;
			}
		}
	};
	/**
	 * Runs go2Alipay; message 10 starts it on its own thread to keep the network call off the
	 * handler thread.
	 */
	Runnable execShopRunnable = new Runnable() {
		@Override
		public void run() {
			go2Alipay();
		}
	};

	/**
	 * Views of one row, kept in the row's tag so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		ImageView iv_cover;
		Button bt_load;
		RelativeLayout rl_bought;
		TextView tv_bookname, tv_bookauther, tv_booktime;
	}

	/**
	 * Shows the BookList items and wires each row's download button; it reads the list it was
	 * given, so it sees booklist as the worker thread left it.
	 */
	public class BookAdapter extends BaseAdapter {
		Context context;
		List<BookList> list;

		public BookAdapter(Context context, List<BookList> list) {
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public BookList getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the item's hashCode, so it follows BookList's hashCode rather than the
			// position.
			return getItem(position).hashCode();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A recycled view is reused only if its tag is a ViewHolder; otherwise a new row is
			// inflated and tagged.
			if (convertView != null && (convertView.getTag() instanceof ViewHolder)) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_allbooks, parent, false);
				holder = new ViewHolder();
				holder.iv_cover = (ImageView) convertView
						.findViewById(R.id.iv_cover);
				holder.bt_load = (Button) convertView.findViewById(R.id.bt_load);
				holder.tv_bookauther = (TextView) convertView
						.findViewById(R.id.tv_bookauther);
				holder.tv_booktime = (TextView) convertView
						.findViewById(R.id.tv_booktime);
				holder.tv_bookname = (TextView) convertView
						.findViewById(R.id.tv_bookname);
				holder.rl_bought = (RelativeLayout) convertView
						.findViewById(R.id.rl_bought);
				convertView.setTag(holder);
			}

			final BookList item = getItem(position);
			ImageHelper.setShowImage(getActivity(), item.getCover(),
					holder.iv_cover);
			String name = item.getBookname();
			String auther = item.getAuthor();
			String time = item.getBtime();
			// Names longer than 9 characters show the first 8 plus "...", so a 10-character name
			// becomes 8 + "..." while a 9-character name is shown whole; authors longer than 12
			// keep 11.
			if (name.length() > 9) {
				String name2 = name.substring(0, 8);
				holder.tv_bookname.setText(name2 + "...");
			} else {
				holder.tv_bookname.setText(name);
			}
			if (auther.length() > 12) {
				String auther2 = auther.substring(0, 11);
				holder.tv_bookauther.setText(auther2 + "...");
			} else {
				holder.tv_bookauther.setText(auther);
			}
			holder.tv_booktime.setText(time);

			// A full copy already in allBooks (a type 2 name match) gives the downloaded
			// background and text and disables the button.
			holder.bt_load
					.setBackgroundResource(checkIsDownloaded(name, 2) ? R.drawable.b_unload
							: R.drawable.b_load);
			holder.bt_load
					.setText(checkIsDownloaded(name, 2) ? "已\n下\n载" : "下\n载");
			holder.bt_load
					.setEnabled(!checkIsDownloaded(name, 2));

			// 为下载按钮绑定事件
			holder.bt_load.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens a non-cancelable confirm dialog; only its yes and no buttons close it.
					View view = LayoutInflater.from(context).inflate(
							R.layout.dialog_down, null);
					final AlertDialog dialog = new AlertDialog.Builder(
							getActivity()).create();
					dialog.setCancelable(false);
					dialog.show();
					Window window = dialog.getWindow();
					window.setContentView(view);
					Button button_yes = (Button) view
							.findViewById(R.id.bt_dialog_yes);
					button_yes.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View view) {
							
							// bookid is both sent in message 100 and set directly, because
							// sendRequestForTryRead below reads it before the message is handled.
							String curBookId = item.getBookinfoid();
							Message msg = new Message();
							msg.what = 100;
							Bundle bundle=new Bundle();
							bundle.putString("curBookId", curBookId);
							Log.v("xxx","curBookId---------->"+curBookId);
							msg.setData(bundle);
							msgHandler.sendMessage(msg);
							// 消息是异步处理的，这里直接更新当前图书id
							bookid = curBookId;
							Log.v("xxx","当前position的图书编号："+bookid);
							// With no download running, the dialog closes, the expected file name
							// is built as bookid + "_v.epub" (e.g. "57_v.epub") and allBooks is
							// searched for a record with that partbook.
							if (!CommonCache.isDownloadRunning) {
								dialog.dismiss();
								String webPartbook = bookid + "_v.epub";
								 Log.v("xxx", "webPartbook : " + webPartbook);
								for (Book books : CommonCache.allBooks) {
									if (!webPartbook.equals(books
											.getPartbook())) {
										inLibrary = false;
									} else {
										// 存在数据库里
										Log.v("xxx", "存在数据库里 --");
										// Matching record with the file checked by "2": a non-null
										// endbook stops here with message 102; a null endbook
										// deletes both files, removes the record from the library
										// and requests the full book.
										if (fileUtils.isFileExsit2(
												books.getPartbook(), "2")) {
											// 数据库存在
											if (books
													.getEndbook() != null) {
												// 数据库存在，而且记录的是全本，那么不下载
												Log.v("xxx",
														"数据库存在 ， 而且记录的是全本 ， 那么不下载");
												inLibrary = true;
												msgHandler
														.sendEmptyMessage(102);
											} else {
												// 数据库存在 ，
												// 且记录的 不是 全本
												// ，
												// 那么删除所有
												// ，然后下载
												Log.v("xxx",
														"数据库存在 ， 且记录的 不是 全本 ， 那么删除所有 ，然后下载");
												fileUtils
														.isFileExsitDelete2(
																books.getPartbook(),
																"2");
												fileUtils
														.isFileExsitDelete2(
																books.getPartbook(),
																"1");
												inLibrary = true;
												Library.Instance()
														.removeBook(books, Library.REMOVE_FROM_LIBRARY);
												Log.v("xxx", "----可以执行下载任务----");
												sendRequestForTryRead(2);
												CommonCache.bookStoreUrl = null;// 重新取服务器端图书信息
											}
										} else if (fileUtils
												.isFileExsit2(
														books.getPartbook(),
														"1")) {
											// 数据库存在 ， 存在试读 ， 删除后
											// 进行下载
											Log.v("xxx",
													"数据库存在 ， 存在试读 , 删除后 进行下载");
											// Matching record with only the "1" file: the library
											// removes it from library and disk before the full
											// book is requested.
											inLibrary = true;
											Library.Instance().removeBook(
													books, Library.REMOVE_FROM_LIBRARY_AND_DISK);
											Log.v("xxx", "----可以执行下载任务----");
											sendRequestForTryRead(2);
											CommonCache.bookStoreUrl = null;// 重新取服务器端图书信息
										} else {
											// 数据库存在
											// ，没有试读
											// ，删除数据库记录，
											// 然后才下载
											Log.v("xxx",
													"数据库存在 ，没有试读 ，删除数据库记录，  然后才下载");
											// Matching record with neither file: the record is
											// removed and any leftover files deleted, then the
											// full book is requested.
											Library.Instance()
													.removeBook(books, Library.REMOVE_FROM_LIBRARY);
											fileUtils
													.isFileExsitDelete2(
															books.getPartbook(),
															"2");
											fileUtils
													.isFileExsitDelete2(
															books.getPartbook(),
															"1");
											inLibrary = true;
											Log.v("xxx", "----可以执行下载任务----");
											sendRequestForTryRead(2);
											CommonCache.bookStoreUrl = null;// 重新取服务器端图书信息
										}
										// Stops at the first match; every match sets inLibrary
										// true, so the block below runs only when no record
										// matched.
										break;
									}
								}

								// No record: leftover files under the expected name are deleted,
								// then the full book is requested, and bookStoreUrl is cleared so
								// server info is fetched again.
								if (inLibrary) {
									// 已在书架中的情况在上面的循环里处理
								} else if (!CommonCache.isDownloadRunning) {
									/*
									 * 不在数据库中 ，无论本地是否存在 , 直接删除
									 * ，然后下载
									 */
									Log.v("xxx",
											"不在数据库中 ，无论本地是否存在 , 直接删除 ， 然后下载");
									fileUtils
											.isFileExsitDelete2(
													webPartbook, "2");
									fileUtils
											.isFileExsitDelete2(
													webPartbook, "1");
									Log.v("xxx", "----可以执行下载任务----");
									sendRequestForTryRead(2);
									CommonCache.bookStoreUrl = null;// 重新取服务器端图书信息
								}
							} else {
								// 正在下载,提示不能下载
								Message msga = msgHandler
										.obtainMessage();
								// A download is running: message 21 shows the busy toast and the
								// dialog closes without a request.
								msga.what = 21;
								msgHandler.sendMessage(msga);
								dialog.dismiss();
							}
						}
					});
					Button button_no = (Button) view
							.findViewById(R.id.bt_dialog_no);
					button_no.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
						}
					});
				}
			});

			return convertView;
		}
	}

}
