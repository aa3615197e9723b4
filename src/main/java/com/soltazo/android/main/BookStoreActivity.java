/*
 * Runs an in-app bookstore inside a WebView and turns its special links into trial downloads,
 * full-book downloads and Alipay payments. StoreWebViewClient.shouldOverrideUrlLoading reads
 * purchase, trial and message-box links and checks them against CommonCache.allBooks and the files
 * that FileUtils finds under external storage. It then calls sendRequestForTryRead, which fetches
 * book metadata and, for full books, the payment status. When the server allows it, download()
 * asks for the file URL, fetches the cover through HttpDownloader, saves the Book, sets
 * CommonCache.isDownloadRunning and returns to MainActivity. Worker threads report back through
 * MsgHandler codes, and the fields curSelectID, type, book and response carry state from one step
 * to the next.
 */
package com.soltazo.android.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.soltazo.android.utils.AESHelper;
import com.soltazo.android.utils.CustomerHttpClient;
import com.soltazo.android.utils.FileTools;
import com.soltazo.android.utils.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.geometerplus.android.util.Alert;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.Library;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.json.JSONObject;

public class BookStoreActivity extends Activity {
    public static boolean isSearchDisplay = false;
    private Button bt_bs_delete;
    EditText eText;
    RadioButton menu_1_rec;
    RadioButton menu_2_special;
    RadioButton menu_3_topic;
    RadioButton menu_4_cate;
    RadioButton menu_5_search;
    private ImageView menu_top_bookshelf;
    private RelativeLayout rl_bs_low;
    private RelativeLayout rl_bs_up;
    private TextView tv_bs_cancel;
    WebView webView;
    /**
     * Set while a link is handled to record whether the selected book matched a record in
     * CommonCache.allBooks. When it ends false and no download is running, the fallback branch
     * deletes any stray copies and starts a fresh download.
     */
    public boolean inLibrary = false;
    /**
     * One shared helper for every existence check and deletion the link handlers make under
     * external storage.
     */
    public FileUtils fileUtils = new FileUtils();
    RadioGroup rdogMenu = null;
    Activity context = this;
    /**
     * Only MsgHandler code 6 reads these two counters, and it only logs them.
     */
    int bookFileTotalSize = 0;
    int bookFileCurSize = 0;
    /**
     * Server book id taken from the last intercepted link. The book-info, pay and download
     * requests and the Alipay order number are built from it, so it must be set before
     * sendRequestForTryRead, go2Alipay or download runs.
     */
    private String curSelectID = "";
    /**
     * Server text that a worker thread stores before it sends code 10. The handler shows it in the
     * payment confirm dialog on the UI thread.
     */
    public String msgStr = "";
    /**
     * Progress dialog shown while a payment is pending. go2Alipay creates it only after
     * MobileSecurePayer.pay accepts the order, and closeProgress dismisses it when result 1001
     * arrives.
     */
    private ProgressDialog mProgress = null;
    /**
     * Created along with the activity, so it is bound to the UI thread's looper. Messages sent
     * from worker threads and background tasks therefore run their toasts, dialogs and WebView
     * calls on the UI thread.
     */
    private final Handler msgHandler = new MsgHandler();
    DialogInterface.OnClickListener payOkListener = new PayOkListener();
    /**
     * sendRequestForTryRead fills book, type and response, and download() reads them. Type 1 asks
     * for the trial file ("partfile") and type 2 for the full file ("endfile"), so download must
     * not run before these are set.
     */
    Book book = null;
    int type = 0;
    String response = "";
    /**
     * Records which bottom tab last loaded a page: 0 for the recommended tab, then 1, 2 and 3 for
     * the others. WebViewKeyListener reads it to decide what back does on the topic page.
     */
    int index = 0;
    /**
     * runTimer replaces the timer and its task every time a page finishes loading.
     * cleanSendTimerTask cancels the previous pair first.
     */
    public Timer timer = null;
    public TimerTask timerTask = null;
    /**
     * True only when the launching intent carries the extra "isNormal" set to true. checkTab then
     * makes sure a restored book-detail URL carries the user id.
     */
    boolean isNormal = false;
    TextView titleTextView = null;
    /**
     * Used by the code-10 confirm dialog to run go2Alipay on a new thread, because go2Alipay makes
     * a blocking HTTP request.
     */
    Runnable execShopRunnable = new ShopRunnable();

    /**
     * Every path passed to these helpers is relative to the external-storage root (SDPATH already
     * ends with "/"). The helpers that take a file name first check, through isWithin, that the
     * name cannot resolve outside its target folder.
     */
    static class FileUtils {
        private String SDPATH = Environment.getExternalStorageDirectory() + "/";

        public String getSDPATH() {
            return this.SDPATH;
        }

        public FileUtils() {
        }

        /**
         * Creates any missing parent folders first so that createNewFile can succeed. If the file
         * already exists, createNewFile leaves it alone and the same File is returned. An
         * IOException is passed on to the caller.
         */
        public File creatSDFile(String fileName) throws IOException {
            File file = new File(this.SDPATH + fileName);
            file.getParentFile().mkdirs();
            file.createNewFile();
            return file;
        }

        /**
         * mkdir creates only the last folder in the path, so the folders above it must already
         * exist. write2SDFromInput relies on creatSDFile's mkdirs to cover that.
         */
        public File creatSDDir(String dirName) {
            File dir = new File(this.SDPATH + dirName);
            dir.mkdir();
            return dir;
        }

        public boolean isFileExist(String fileName) {
            File file = new File(this.SDPATH + fileName);
            return file.exists();
        }

        /**
         * Canonical paths resolve ".." parts and symbolic links before the comparison. The
         * appended separator stops the base folder itself, or a sibling such as "book2" next to
         * "book", from counting as inside. Example: base /sd/yanshangBookTry with name "../x.epub"
         * gives /sd/x.epub, which returns false. Any IOException returns false, so a path that
         * cannot be resolved counts as outside.
         */
        private static boolean isWithin(File base, File file) {
            try {
                String basePath = base.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                return filePath.startsWith(basePath + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Picks the folder to check by login state and type. A logged-in user with type "2" checks
         * yanshangBook/<userId>/book/, and every other case checks yanshangBookTry/. Example: user
         * 42 and "123_v.epub" with type "2" checks .../yanshangBook/42/book/123_v.epub. The method
         * returns true only when the file both stays inside that folder and exists.
         */
        public boolean isFileExsit2(String fileName, String type) {
            File dir;
            File base;
            if (CommonCache.curUserInfo.getIsLogin() && type.equals(String.valueOf(2))) {
                Log.v("xxx", "aaaa");
                base = new File(Environment.getExternalStorageDirectory() + "/yanshangBook/" + CommonCache.curUserInfo.getUserId() + "/book/");
                dir = new File(Environment.getExternalStorageDirectory() + "/yanshangBook/" + CommonCache.curUserInfo.getUserId() + "/book/" + fileName);
                Log.v("xxx", "dir 1:" + dir);
                Log.v("xxx", String.valueOf(dir.exists()));
            } else {
                Log.v("xxx", "bbbb");
                base = new File(Environment.getExternalStorageDirectory() + "/yanshangBookTry/");
                dir = new File(Environment.getExternalStorageDirectory() + "/yanshangBookTry/" + fileName);
                Log.v("xxx", "dir 2:" + dir);
                Log.v("xxx", String.valueOf(dir.exists()));
            }
            return isWithin(base, dir) && dir.exists();
        }

        /**
         * Uses the same folder choice as isFileExsit2, then deletes through FileTools only when
         * the file is inside the folder and exists. A missing file is silently skipped, so callers
         * can call it for both types without checking first.
         */
        public void isFileExsitDelete2(String fileName, String type) {
            File dir;
            File base;
            if (CommonCache.curUserInfo.getIsLogin() && type.equals("2")) {
                Log.v("xxx", "登录 ， type == 2");
                base = new File(Environment.getExternalStorageDirectory() + "/yanshangBook/" + CommonCache.curUserInfo.getUserId() + "/book/");
                dir = new File(Environment.getExternalStorageDirectory() + "/yanshangBook/" + CommonCache.curUserInfo.getUserId() + "/book/" + fileName);
            } else {
                Log.v("xxx", "未登录 / 登录、type == 1");
                base = new File(Environment.getExternalStorageDirectory() + "/yanshangBookTry/");
                dir = new File(Environment.getExternalStorageDirectory() + "/yanshangBookTry/" + fileName);
            }
            if (isWithin(base, dir) && dir.exists()) {
                Log.v("xxx", "去删除----");
                FileTools fileTools = new FileTools();
                fileTools.deleteFile(dir);
            }
        }

        /**
         * Deletes SDPATH + fileName only when it resolves under the storage root and exists.
         * downFile uses it to clear the previous copy before a new fetch.
         */
        public void ifFileExistDel(String fileName) {
            File file = new File(this.SDPATH + fileName);
            if (isWithin(new File(this.SDPATH), file) && file.exists()) {
                file.delete();
            }
        }

        /**
         * Returns null, without creating anything, when fileName would escape path. Otherwise it
         * creates the folder and the file, then copies the stream in 5120-byte chunks until read
         * returns -1. Any exception is printed rather than thrown. A failure after the file was
         * created still returns that File, so a non-null result does not prove the copy finished.
         * The input stream is left open for the caller to close.
         */
        public File write2SDFromInput(String path, String fileName, InputStream input, int type) {
            File file = null;
            try {
                if (!isWithin(new File(this.SDPATH + path), new File(this.SDPATH + path + fileName))) {
                    return null;
                }
                creatSDDir(path);
                file = creatSDFile(new StringBuilder(String.valueOf(path)).append(fileName).toString());
                OutputStream output = new FileOutputStream(file);
                try {
                    // The finally block closes the output even when read or write throws. The
                    // outer catch then swallows the error.
                    byte[] buffer = new byte[5120];
                    while (true) {
                        int readByteNum = input.read(buffer);
                        if (readByteNum == -1) {
                            break;
                        }
                        output.write(buffer, 0, readByteNum);
                    }
                    output.flush();
                } finally {
                    output.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return file;
        }
    }

    /**
     * A single shared instance used by download() to fetch cover images into local storage.
     */
    static class HttpDownloader {
        private static final HttpDownloader instance = new HttpDownloader();
        private URL url = null;

        private HttpDownloader() {
        }

        public static HttpDownloader getInstance() {
            return instance;
        }

        /**
         * Joins every line of the response with no line breaks between them. When the request
         * fails, the exception is printed and whatever was read so far is returned, which may be
         * an empty string.
         */
        public String downStr(String urlStr) {
            StringBuffer sb = new StringBuffer();
            BufferedReader buffer = null;
            try {
                this.url = new URL(urlStr);
                HttpURLConnection urlConn = (HttpURLConnection) this.url.openConnection();
                urlConn.setReadTimeout(5000);
                buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                String line;
                while ((line = buffer.readLine()) != null) {
                    sb.append(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    buffer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return sb.toString();
        }

        /**
         * Returns 0 when write2SDFromInput produced a file and -1 otherwise, including when the
         * connection throws. Any earlier copy at path + fileName is deleted first. The fetched
         * stream is closed here once writing has ended.
         */
        public int downFile(String urlStr, String path, String fileName, int type) {
            int i = -1;
            try {
                FileUtils fileUtils = new FileUtils();
                fileUtils.ifFileExistDel(new StringBuilder(String.valueOf(path)).append(fileName).toString());
                InputStream inputStream = getInputStreamFromUrl(urlStr);
                if (fileUtils.write2SDFromInput(path, fileName, inputStream, type) != null) {
                    i = 0;
                }
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return i;
        }

        /**
         * Sets a 5-second read timeout but no connect timeout. HttpURLConnection.getInputStream
         * throws an IOException for error status codes, so callers get an exception rather than an
         * error body. The caller must close the stream it gets back.
         */
        public InputStream getInputStreamFromUrl(String urlStr) throws MalformedURLException, IOException {
            this.url = new URL(urlStr);
            HttpURLConnection urlConn = (HttpURLConnection) this.url.openConnection();
            urlConn.setReadTimeout(5000);
            return urlConn.getInputStream();
        }
    }

    /**
     * Turns codes sent by worker threads into UI work. Codes 3, 4, 8 and 11 also clear
     * CommonCache.isDownloadRunning so that a new download can start. Codes 12 and 21 only warn
     * that a download is already in progress, and code 20 swaps the page for the bundled error
     * page.
     */
    class MsgHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(BookStoreActivity.this.getApplicationContext(), " ", Toast.LENGTH_SHORT).show();
                    BookStoreActivity.this.backToMain(false);
                    break;
                case 1:
                    Toast.makeText(BookStoreActivity.this.getApplicationContext(), "服务器忙，请稍后再试", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    CommonCache.isDownloadRunning = false;
                    Toast.makeText(BookStoreActivity.this.getApplicationContext(), "该书已下载成功", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    CommonCache.isDownloadRunning = false;
                    Toast.makeText(BookStoreActivity.this.getApplicationContext(), "网络不给力，请重新再试", Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    Log.i("File-Download", "正在下载，" + BookStoreActivity.this.bookFileTotalSize + "," + BookStoreActivity.this.bookFileCurSize);
                    break;
                case 8:
                    Toast.makeText(BookStoreActivity.this.getApplicationContext(), "下载失败，请重试", Toast.LENGTH_SHORT).show();
                    CommonCache.isDownloadRunning = false;
                    break;
                case 9:
                    // Code 9 reports the purchase and then starts download() from the fields that
                    // sendRequestForTryRead already filled.
                    Toast.makeText(BookStoreActivity.this.getApplicationContext(), "已经购买成功，等待下载中...", 0).show();
                    BookStoreActivity.this.download();
                    break;
                case 10:
                    // Code 10 asks the user to confirm payment with the server's message. On OK it
                    // goes on only if MobileSecurePayHelper detects the secure-pay component and
                    // checkInfo passes. It then runs go2Alipay on a new thread, because that call
                    // blocks on the network.
                    Alert.confirm(BookStoreActivity.this, BookStoreActivity.this.msgStr, new Alert.DialogCallback() {
                        public void ok() {
                            MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(BookStoreActivity.this);
                            boolean isMobile_spExist = mspHelper.detectMobile_sp();
                            if (isMobile_spExist) {
                                if (!BookStoreActivity.this.checkInfo()) {
                                    BaseHelper.showDialog(BookStoreActivity.this, "提示", "缺少partner或者seller，请在src/com/alipay/android/appDemo4/PartnerConfig.java中增加。", R.drawable.infoicon);
                                } else {
                                    new Thread(BookStoreActivity.this.execShopRunnable).start();
                                }
                            }
                        }

                        public void cancel() {
                        }
                    });
                    break;
                case 11:
                    CommonCache.isDownloadRunning = false;
                    Toast.makeText(BookStoreActivity.this.getApplicationContext(), "网络不给力，请稍后再试", Toast.LENGTH_SHORT).show();
                    break;
                case 12:
                    Toast.makeText(BookStoreActivity.this.getApplicationContext(), "您有图书正在下载，请稍后下载", Toast.LENGTH_SHORT).show();
                    break;
                case 14:
                    BookStoreActivity.this.go2Alipay();
                    break;
                case 20:
                    BookStoreActivity.this.webView.loadUrl("file:///android_asset/wlbg.html");
                    break;
                case 21:
                    Toast.makeText(BookStoreActivity.this.getApplicationContext(), "您有图书正在下载，请稍后下载", Toast.LENGTH_SHORT).show();
                    break;
                case 102:
                    Toast.makeText(BookStoreActivity.this.getApplicationContext(), "本地存在，请删除后继续下载...", Toast.LENGTH_SHORT).show();
                    break;
                // Code 1001 carries the raw result string from MobileSecurePayer. The progress
                // dialog is closed first so that every outcome below starts from a clean screen.
                // The signature is checked before the status, and a checkSign result of 1 stops
                // the flow with an alert.
                case 1001: {
                    BookStoreActivity.this.closeProgress();
                    String strRet = (String) msg.obj;
                    try {
                        // The status sits between the marker "resultStatus={" (14 characters) and
                        // "};memo=". Example: "resultStatus={9000};memo={...}" gives start = 0 +
                        // 14 and end = 18, so the status is "9000". When "};memo=" is missing,
                        // indexOf returns -1, substring throws, and the catch shows the raw string
                        // instead.
                        String tradeStatus = "resultStatus={";
                        int imemoStart = strRet.indexOf("resultStatus=");
                        imemoStart += tradeStatus.length();
                        int imemoEnd = strRet.indexOf("};memo=");
                        tradeStatus = strRet.substring(imemoStart, imemoEnd);
                        ResultChecker resultChecker = new ResultChecker(strRet);
                        if (resultChecker.checkSign() == 1) {
                            BaseHelper.showDialog(BookStoreActivity.this, "提示", BookStoreActivity.this.getResources().getString(R.string.check_sign_failed), android.R.drawable.ic_dialog_alert);
                            break;
                        }
                        // Status "9000" starts the download unless another one is already running,
                        // in which case code 21 warns the user instead. Any other status is shown
                        // to the user in a dialog.
                        if (tradeStatus.equals("9000")) {
                            if (CommonCache.isDownloadRunning) {
                                Message msg3 = BookStoreActivity.this.msgHandler.obtainMessage();
                                msg3.what = 21;
                                BookStoreActivity.this.msgHandler.sendMessage(msg3);
                                break;
                            }
                            BookStoreActivity.this.download();
                            break;
                        }
                        BaseHelper.showDialog(BookStoreActivity.this, "提示", "支付失败。交易状态码:" + tradeStatus, R.drawable.infoicon);
                    } catch (Exception e) {
                        e.printStackTrace();
                        BaseHelper.showDialog(BookStoreActivity.this, "提示", strRet, R.drawable.infoicon);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    class ShopRunnable implements Runnable {
        ShopRunnable() {
        }

        public void run() {
            BookStoreActivity.this.go2Alipay();
        }
    }

    class DeleteClickListener implements View.OnClickListener {
        DeleteClickListener() {
        }

        public void onClick(View v) {
            Log.v("xxx", "点击删除按钮");
            BookStoreActivity.this.eText.setText("");
        }
    }

    /**
     * Undoes BookshelfClickListener: the top bar is shown again and the search bar is hidden.
     */
    class CancelClickListener implements View.OnClickListener {
        CancelClickListener() {
        }

        public void onClick(View v) {
            BookStoreActivity.this.rl_bs_up.setVisibility(View.VISIBLE);
            BookStoreActivity.this.rl_bs_low.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Updates the progress bar while a page loads. When loading completes, it matches the URL
     * against the known store pages to set both the title and CommonCache.bookStoreTab. The first
     * pattern that matches wins, so the book-detail check must stay ahead of the others.
     */
    class StoreChromeClient extends WebChromeClient {
        StoreChromeClient() {
        }

        public void onProgressChanged(WebView view, int progress) {
            String title;
            ProgressBar pb = (ProgressBar) BookStoreActivity.this.findViewById(R.id.pb);
            pb.setMax(100);
            // At 100% the book-detail page also saves its URL in bookStoreUrl and bookDetailUrl,
            // so that backToMain and checkTab can come back to it later.
            if (progress == 100) {
                String url = BookStoreActivity.this.webView.getUrl();
                if (url.contains("http://www.bookstore.example/app_yans/01_01_android.aspx?id=")) {
                    CommonCache.bookStoreTab = "书籍详情";
                    BookStoreActivity.this.titleTextView.setText("书籍详情");
                    CommonCache.bookStoreUrl = url;
                    CommonCache.bookDetailUrl = url;
                } else if (url.contains(URLConfig.menu_bottom_1url_rec) || url.contains(URLConfig.menu_bottom_1url_rec2)) {
                    CommonCache.bookStoreTab = "精品推荐";
                    BookStoreActivity.this.titleTextView.setText("精品推荐");
                } else if (url.contains(URLConfig.menu_bottom_4url_cate)) {
                    CommonCache.bookStoreTab = "特色专题";
                    BookStoreActivity.this.titleTextView.setText("特色专题");
                } else if (url.contains(URLConfig.menu_bottom_4_0url_cate)) {
                    CommonCache.bookStoreTab = "特色专题";
                    BookStoreActivity.this.titleTextView.setText("特色专题");
                } else if (url.contains(URLConfig.menu_bottom_3url_topic)) {
                    CommonCache.bookStoreTab = "分类浏览";
                    BookStoreActivity.this.titleTextView.setText("分类浏览");
                } else if (url.contains(URLConfig.menu_bottom_3_0url_topic)) {
                    // For the two topic-variant pages, the title is read by position from the
                    // query: the second "&"-segment for the _0 page and the third for the _1 page.
                    // Then "title=" is removed and the rest is URL-decoded. Example:
                    // "...?id=5&title=%41%42" gives "AB".
                    title = url.split("&")[1];
                    title = title.replace("title=", "");
                    try {
                        title = URLDecoder.decode(title, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    BookStoreActivity.this.titleTextView.setText(title);
                    CommonCache.bookStoreTab = title;
                } else if (url.contains(URLConfig.menu_bottom_3_1url_topic)) {
                    title = url.split("&")[2];
                    title = title.replace("title=", "");
                    try {
                        title = URLDecoder.decode(title, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    BookStoreActivity.this.titleTextView.setText(title);
                    CommonCache.bookStoreTab = title;
                } else if (url.contains(URLConfig.menu_bottom_2url_special)) {
                    BookStoreActivity.this.titleTextView.setText("今日特价");
                    CommonCache.bookStoreTab = "今日特价";
                } else if (url.contains(URLConfig.menu_bottom_5url_search)) {
                    BookStoreActivity.this.titleTextView.setText("检索结果");
                    CommonCache.bookStoreTab = "检索结果";
                } else if (url.contains(URLDecoder.decode("http://www.bookstore.example/mpay/Notify.aspx"))) {
                }
                // On completion the bar is filled, animated and made INVISIBLE. Below 100 it is
                // made visible again only when its visibility is GONE; otherwise only its value
                // changes.
                pb.setProgress(progress);
                pb.startAnimation(AnimationUtils.loadAnimation(BookStoreActivity.this, R.anim.bstore_progress));
                pb.setVisibility(View.INVISIBLE);
            } else if (pb.getVisibility() == View.GONE) {
                pb.setVisibility(View.VISIBLE);
                pb.setProgress(progress);
            } else {
                pb.setProgress(progress);
            }
        }
    }

    class RefreshTimerTask extends TimerTask {
        RefreshTimerTask() {
        }

        public void run() {
        }
    }

    /**
     * Returns "success" for HTTP 200 and "ServerError" for any other status or an IOException. A
     * ClientProtocolException returns "ClientError".
     */
    public class ConnServer extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            String s;
            try {
                HttpResponse response = new DefaultHttpClient().execute(new HttpGet(params[0]));
                int statusCode = response.getStatusLine().getStatusCode();
                Log.v("xxx", "statuscode : " + statusCode);
                Log.v("xxx", params[0]);
                if (statusCode == HttpStatus.SC_OK) {
                    Log.v("xxx", "success");
                    s = "success";
                } else {
                    s = "ServerError";
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                Log.v("xxx", "ClientError");
                s = "ClientError";
            } catch (IOException e) {
                e.printStackTrace();
                Log.v("xxx", "ServerError");
                s = "ServerError";
            }
            return s;
        }
    }

    /**
     * Intercepts every link the store page follows. Special links start downloads or dialogs, and
     * ordinary links are reloaded here with the session cookie set for the store hosts.
     */
    class StoreWebViewClient extends WebViewClient {
        StoreWebViewClient() {
        }

        /**
         * Makes the page clickable again, sends message 13 after 2000 ms, and restarts the
         * one-shot refresh timer each time a page finishes.
         */
        public void onPageFinished(WebView sview, String url) {
            BookStoreActivity.this.webView.setClickable(true);
            super.onPageFinished(sview, url);
            sview.getContentHeight();
            BookStoreActivity.this.msgHandler.sendEmptyMessageDelayed(13, 2000);
            BookStoreActivity.this.runTimer();
        }

        /**
         * Returns true on every path, so the WebView never follows a link by itself. Ordinary
         * pages are loaded again at the end through view.loadUrl. returnType is reset to 0 here
         * and set to 1 only when a purchase needs a login. The branches are tried in order:
         * purchase or download, then partfile, then messagebox, then normal navigation.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String title;
            CommonCache.returnType = 0;
            // Both keywords are matched case-insensitively anywhere in the URL. The id is the text
            // between the first and second "=". Example: "...?id=123" gives "123", while
            // "...?id=123&x=1" gives "123&x", so these links are expected to carry a single
            // parameter.
            if (url.toLowerCase().indexOf("inapppurchase") >= 0 || url.toLowerCase().indexOf("download") >= 0) {
                BookStoreActivity.this.curSelectID = url.split("=")[1];
                // Purchase links need a logged-in user, but a link containing "download" goes on
                // even without a login.
                if (CommonCache.curUserInfo.getIsLogin() || url.toLowerCase().indexOf("download") >= 0) {
                    String curBook;
                    Book book;
                    // For these two listed ids, a cached record whose file exists is passed to
                    // removeBook with Library.REMOVE_DONT_REMOVE before the usual checks run.
                    if (BookStoreActivity.this.curSelectID.equals("7757") || BookStoreActivity.this.curSelectID.equals("5477")) {
                        book = CommonCache.searchById(BookStoreActivity.this.curSelectID);
                        if (book != null && BookStoreActivity.this.fileUtils.isFileExist(book.getPartbook())) {
                            Library.Instance().removeBook(book, Library.REMOVE_DONT_REMOVE);
                        }
                    }
                    Log.v("xxx", "购买");
                    CommonCache.searchById(BookStoreActivity.this.curSelectID);
                    if (BookStoreActivity.this.curSelectID != null) {
                        Log.v("xxx", "curSelectID：" + BookStoreActivity.this.curSelectID);
                    }
                    if (CommonCache.isDownloadRunning) {
                        Message msg = BookStoreActivity.this.msgHandler.obtainMessage();
                        msg.what = 21;
                        BookStoreActivity.this.msgHandler.sendMessage(msg);
                    } else {
                        // Library records are keyed by the trial file name, which is the server id
                        // plus "_v.epub". Example: id 123 gives "123_v.epub".
                        curBook = new StringBuilder(String.valueOf(BookStoreActivity.this.curSelectID)).append("_v.epub").toString();
                        // The first record whose partbook matches decides what happens and breaks
                        // the loop with inLibrary set to true. Each record that does not match
                        // sets inLibrary to false, so after a full pass the flag is false. With an
                        // empty list the loop never runs and inLibrary keeps its earlier value.
                        Iterator it = CommonCache.allBooks.iterator();
                        while (it.hasNext()) {
                            Book books = (Book) it.next();
                            if (curBook.equals(books.getPartbook())) {
                                Log.v("xxx", "存在数据库里 --");
                                // There are four outcomes for a full-book request. A full-folder
                                // file whose record has a non-null endbook gives code 102 and no
                                // download. A full-folder file without an endbook is deleted in
                                // both folders and downloaded again. A trial file is removed from
                                // library and disk, then the full book is downloaded. With no
                                // file, only the record and any copies are removed before
                                // downloading.
                                if (BookStoreActivity.this.fileUtils.isFileExsit2(books.getPartbook(), "2")) {
                                    if (books.getEndbook() != null) {
                                        Log.v("xxx", "数据库存在 ， 而且记录的是全本 ， 那么不下载");
                                        BookStoreActivity.this.inLibrary = true;
                                        BookStoreActivity.this.msgHandler.sendEmptyMessage(102);
                                    } else {
                                        Log.v("xxx", "数据库存在 ， 且记录的 不是 全本 ， 那么删除所有 ，然后下载");
                                        BookStoreActivity.this.fileUtils.isFileExsitDelete2(books.getPartbook(), "2");
                                        BookStoreActivity.this.fileUtils.isFileExsitDelete2(books.getPartbook(), "1");
                                        BookStoreActivity.this.inLibrary = true;
                                        Library.Instance().removeBook(books, Library.REMOVE_FROM_LIBRARY);
                                        Log.v("xxx", "----可以执行下载任务----");
                                        BookStoreActivity.this.sendRequestForTryRead(2);
                                    }
                                } else if (BookStoreActivity.this.fileUtils.isFileExsit2(books.getPartbook(), "1")) {
                                    Log.v("xxx", "数据库存在 ， 存在试读 , 删除后 进行下载");
                                    BookStoreActivity.this.inLibrary = true;
                                    Library.Instance().removeBook(books, Library.REMOVE_FROM_LIBRARY_AND_DISK);
                                    Log.v("xxx", "----可以执行下载任务----");
                                    BookStoreActivity.this.sendRequestForTryRead(2);
                                } else {
                                    Log.v("xxx", "数据库存在 ，没有试读 ，删除数据库记录，  然后才下载");
                                    Library.Instance().removeBook(books, Library.REMOVE_FROM_LIBRARY);
                                    BookStoreActivity.this.fileUtils.isFileExsitDelete2(books.getPartbook(), "2");
                                    BookStoreActivity.this.fileUtils.isFileExsitDelete2(books.getPartbook(), "1");
                                    BookStoreActivity.this.inLibrary = true;
                                    Log.v("xxx", "----可以执行下载任务----");
                                    BookStoreActivity.this.sendRequestForTryRead(2);
                                }
                                break;
                            } else {
                                BookStoreActivity.this.inLibrary = false;
                            }
                        }
                        // The fallback for a book that is not in the library: copies in both
                        // folders are deleted by name, then a full download is requested.
                        if (!(BookStoreActivity.this.inLibrary || CommonCache.isDownloadRunning)) {
                            Log.v("xxx", "不在数据库中 ，无论本地是否存在 , 直接删除 ， 然后下载");
                            BookStoreActivity.this.fileUtils.isFileExsitDelete2(curBook, "2");
                            BookStoreActivity.this.fileUtils.isFileExsitDelete2(curBook, "1");
                            Log.v("xxx", "----可以执行下载任务----");
                            BookStoreActivity.this.sendRequestForTryRead(2);
                        }
                    }
                } else {
                    // When a purchase needs a login, returnType is set to 1 before the login
                    // screen opens.
                    CommonCache.returnType = 1;
                    Toast.makeText(BookStoreActivity.this.getApplicationContext(), "您尚未登录，请登录", Toast.LENGTH_SHORT).show();
                    BookStoreActivity.this.startActivity(new Intent(BookStoreActivity.this.getApplicationContext(), UserLoginActivity.class));
                }
            } else if (url.toLowerCase().indexOf("partfile") >= 0) {
                if (CommonCache.searchById(url.substring(url.indexOf("id=") + 3)) != null) {
                    Toast.makeText(BookStoreActivity.this, "已经下载了该书，如果需要重新下载，请删除书架上的此书", Toast.LENGTH_LONG).show();
                } else {
                    BookStoreActivity.this.curSelectID = url.split("=")[1];
                    CommonCache.searchById(BookStoreActivity.this.curSelectID);
                    if (CommonCache.isDownloadRunning) {
                        Message msg = BookStoreActivity.this.msgHandler.obtainMessage();
                        msg.what = 21;
                        BookStoreActivity.this.msgHandler.sendMessage(msg);
                    } else {
                        String webPartbook = new StringBuilder(String.valueOf(BookStoreActivity.this.curSelectID)).append("_v.epub").toString();
                        // Here inLibrary is reset at the top of each pass and set on a match, and
                        // every matched branch breaks. A full copy with an endbook, or any
                        // existing trial copy, gives code 102 without downloading. Otherwise the
                        // record and both copies are removed and a trial (type 1) download starts.
                        for (Book books : CommonCache.allBooks) {
                            BookStoreActivity.this.inLibrary = false;
                            if (webPartbook.equals(books.getPartbook())) {
                                Log.v("xxx", "试读--存在数据库");
                                BookStoreActivity.this.inLibrary = true;
                                if (BookStoreActivity.this.fileUtils.isFileExsit2(books.getPartbook(), "2")) {
                                    if (books.getEndbook() != null) {
                                        BookStoreActivity.this.msgHandler.sendEmptyMessage(102);
                                    } else {
                                        Library.Instance().removeBook(books, Library.REMOVE_FROM_LIBRARY);
                                        BookStoreActivity.this.fileUtils.isFileExsitDelete2(books.getPartbook(), "2");
                                        BookStoreActivity.this.fileUtils.isFileExsitDelete2(books.getPartbook(), "1");
                                        Log.v("xxx", "----可以执行下载任务----");
                                        BookStoreActivity.this.sendRequestForTryRead(1);
                                    }
                                    break;
                                } else if (BookStoreActivity.this.fileUtils.isFileExsit2(books.getPartbook(), "1")) {
                                    BookStoreActivity.this.msgHandler.sendEmptyMessage(102);
                                    break;
                                } else {
                                    Library.Instance().removeBook(books, Library.REMOVE_FROM_LIBRARY);
                                    BookStoreActivity.this.fileUtils.isFileExsitDelete2(books.getPartbook(), "2");
                                    BookStoreActivity.this.fileUtils.isFileExsitDelete2(books.getPartbook(), "1");
                                    Log.v("xxx", "----可以执行下载任务----");
                                    BookStoreActivity.this.sendRequestForTryRead(1);
                                    break;
                                }
                            }
                        }
                        // A trial id with no library record has copies in both folders deleted,
                        // then the trial is downloaded.
                        if (!(BookStoreActivity.this.inLibrary || CommonCache.isDownloadRunning)) {
                            Log.v("xxx", "试读--不存在数据库");
                            BookStoreActivity.this.fileUtils.isFileExsitDelete2(webPartbook, "2");
                            BookStoreActivity.this.fileUtils.isFileExsitDelete2(webPartbook, "1");
                            Log.v("xxx", "----可以执行下载任务----");
                            BookStoreActivity.this.sendRequestForTryRead(1);
                        }
                    }
                }
            } else if (url.toLowerCase().indexOf("messagebox") >= 0) {
                // Query parameters are read by position, not by name: msg first, then item, then
                // id. Example: "messagebox?msg=Hi%21&item=pay&id=77" gives msg "Hi!", item "pay"
                // and id "77". A link with the parameters in a different order would be misread.
                String[] msgs = url.substring(url.indexOf("?") + 1, url.length()).split("&");
                String msg1 = URLDecoder.decode(msgs[0].replace("msg=", ""));
                String item = msgs[1].replace("item=", "");
                String bid = msgs[2].replace("id=", "");
                BookStoreActivity.this.curSelectID = bid;
                if (item.toLowerCase().equals("pay")) {
                    // For "pay", confirming runs MainActivity.refresh on a worker thread. It then
                    // goes back to the UI thread for sendRequestForTryRead(2), because that call
                    // opens a dialog.
                    Alert.confirm(BookStoreActivity.this, msg1, new Alert.DialogCallback() {
                        public void ok() {
                            new Thread() {
                                public void run() {
                                    MainActivity.refresh(BookStoreActivity.this);
                                    Log.v("xxx", "---------全本直接下载----------");
                                    BookStoreActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            BookStoreActivity.this.sendRequestForTryRead(2);
                                        }
                                    });
                                }
                            }.start();
                        }

                        public void cancel() {
                        }
                    });
                } else if (item.toLowerCase().equals("close")) {
                    Alert.dialog(BookStoreActivity.this, msg1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                } else if (item.toLowerCase().equals("inapp")) {
                    if (CommonCache.isDownloadRunning) {
                        Message msg2 = BookStoreActivity.this.msgHandler.obtainMessage();
                        msg2.what = 21;
                        BookStoreActivity.this.msgHandler.sendMessage(msg2);
                    } else {
                        BookStoreActivity.this.sendRequestForTryRead(2);
                    }
                }
            } else {
                // Normal navigation. On a book-detail link the id is the first query parameter:
                // "...?id=123&x=1" gives "123". A logged-in user gets "&uid=" added, the library
                // is reloaded, and "&hasdown=yes" is added once if a cached book with that server
                // id has a non-empty endbook.
                if (url.contains("http://www.bookstore.example/app_yans/01_01_android.aspx?id=")) {
                    CommonCache.bookStoreTab = "书籍详情";
                    BookStoreActivity.this.titleTextView.setText("书籍详情");
                    String bookId = url.split("\\?")[1].split("&")[0].replace("id=", "");
                    if (CommonCache.curUserInfo.getIsLogin()) {
                        url = new StringBuilder(String.valueOf(url)).append("&uid=").append(CommonCache.curUserInfo.getUserId()).toString();
                        CommonCache.loadBooks();
                        for (Book tmpbook : CommonCache.allBooks) {
                            if (tmpbook.getServerBookId().trim().equals(bookId.trim()) && !"".equals(tmpbook.getEndbook().trim())) {
                                if (!url.contains("&hasdown=yes")) {
                                    url = new StringBuilder(String.valueOf(url)).append("&hasdown=yes").toString();
                                }
                            }
                        }
                    }
                } else if (url.contains(URLConfig.menu_bottom_1url_rec) || url.contains(URLConfig.menu_bottom_1url_rec2)) {
                    CommonCache.bookStoreTab = "精品推荐";
                    BookStoreActivity.this.titleTextView.setText("精品推荐");
                } else if (url.contains(URLConfig.menu_bottom_4url_cate)) {
                    CommonCache.bookStoreTab = "特色专题";
                    BookStoreActivity.this.titleTextView.setText("特色专题");
                } else if (url.contains(URLConfig.menu_bottom_4_0url_cate)) {
                    CommonCache.bookStoreTab = "特色专题";
                    BookStoreActivity.this.titleTextView.setText("特色专题");
                } else if (url.contains(URLConfig.menu_bottom_3url_topic)) {
                    CommonCache.bookStoreTab = "分类浏览";
                    BookStoreActivity.this.titleTextView.setText("分类浏览");
                } else if (url.contains(URLConfig.menu_bottom_3_0url_topic)) {
                    title = url.split("&")[1];
                    title = title.replace("title=", "");
                    try {
                        title = URLDecoder.decode(title, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    BookStoreActivity.this.titleTextView.setText(title);
                    CommonCache.bookStoreTab = title;
                } else if (url.contains(URLConfig.menu_bottom_3_1url_topic)) {
                    title = url.split("&")[2];
                    title = title.replace("title=", "");
                    try {
                        title = URLDecoder.decode(title, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    BookStoreActivity.this.titleTextView.setText(title);
                    CommonCache.bookStoreTab = title;
                } else if (url.contains(URLConfig.menu_bottom_2url_special)) {
                    BookStoreActivity.this.titleTextView.setText("今日特价");
                    CommonCache.bookStoreTab = "今日特价";
                } else if (url.contains(URLConfig.menu_bottom_5url_search)) {
                    BookStoreActivity.this.titleTextView.setText("检索结果");
                    CommonCache.bookStoreTab = "检索结果";
                } else if (CommonCache.curUserInfo.getIsLogin() && url.startsWith("http://bookShelf/?id")) {
                    BookStoreActivity.this.backToMain(false);
                    return true;
                }
                // All cookies are cleared before every navigation. The session cookie is set again
                // only when the target host matches the host of book_info_url or menu_top_buy, so
                // other hosts get no session. Both host checks ignore case.
                CookieSyncManager csm = CookieSyncManager.createInstance(BookStoreActivity.this.getApplicationContext());
                CookieManager cm = CookieManager.getInstance();
                cm.removeAllCookie();
                csm.sync();
                String host = Uri.parse(url).getHost();
                if (Uri.parse(URLConfig.book_info_url).getHost().equalsIgnoreCase(host) || Uri.parse(URLConfig.menu_top_buy).getHost().equalsIgnoreCase(host)) {
                    cm.setCookie(url, CommonCache.SESSIONID);
                }
                Log.i("cookie", "bookstore get=" + CommonCache.SESSIONID);
                view.loadUrl(url);
            }
            return true;
        }

        /**
         * Stops the failed load and clears the view. It then sends code 20, so the bundled error
         * page loads from the handler after this callback has returned.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            view.stopLoading();
            view.clearView();
            Message msg = BookStoreActivity.this.msgHandler.obtainMessage();
            msg.what = 20;
            BookStoreActivity.this.msgHandler.sendMessage(msg);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Handles only the release of the back key, and only while the WebView has history. Everything
     * else returns false, so onBackPressed or the default handling runs. Top-level tab pages go
     * back to the main screen. On the topic page, the history is used only when index is 0.
     */
    class WebViewKeyListener implements View.OnKeyListener {
        WebViewKeyListener() {
        }

        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode != KeyEvent.KEYCODE_BACK || !BookStoreActivity.this.webView.canGoBack() || event.getAction() != KeyEvent.ACTION_UP) {
                return false;
            }
            String url = BookStoreActivity.this.webView.getUrl();
            if (url.contains(URLConfig.menu_bottom_1url_rec)) {
                BookStoreActivity.this.backToMain(false);
                return true;
            } else if (url.contains(URLConfig.menu_bottom_4url_cate)) {
                BookStoreActivity.this.backToMain(false);
                return true;
            } else if (url.contains(URLConfig.menu_bottom_3url_topic)) {
                if (BookStoreActivity.this.index == 0) {
                    BookStoreActivity.this.webView.goBack();
                    return true;
                }
                BookStoreActivity.this.backToMain(false);
                return true;
            } else if (url.contains(URLConfig.menu_bottom_2url_special)) {
                BookStoreActivity.this.backToMain(false);
                return true;
            } else if (url.contains(URLConfig.menu_bottom_5url_search)) {
                BookStoreActivity.this.backToMain(false);
                return true;
            } else {
                BookStoreActivity.this.webView.goBack();
                return true;
            }
        }
    }

    class Menu1RecClickListener implements View.OnClickListener {
        Menu1RecClickListener() {
        }

        public void onClick(View v) {
            BookStoreActivity.this.backToMain(false);
        }
    }

    /**
     * Checks the server on a worker thread by requesting verson_update_url + "1". With status 200
     * it goes back to the UI thread to load the recommended page with the uid query and set index
     * 0. Any other status sends code 20. Exceptions are only printed, so a network failure leaves
     * the current page as it was.
     */
    class Menu5SearchClickListener implements View.OnClickListener {
        Menu5SearchClickListener() {
        }

        public void onClick(View v) {
            new Thread() {
                public void run() {
                    HttpResponse response = null;
                    HttpGet get = new HttpGet(new StringBuilder(String.valueOf(URLConfig.verson_update_url)).append("1").toString());
                    try {
                        response = new DefaultHttpClient().execute(get);
                        int statusCode = response.getStatusLine().getStatusCode();
                        Log.v("xxx", "statuscode : " + statusCode);
                        if (statusCode == HttpStatus.SC_OK) {
                            Log.v("xxx", "服务器正常");
                            BookStoreActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    BookStoreActivity.this.navigate(new StringBuilder(String.valueOf(URLConfig.menu_bottom_1url_rec)).append("?").append(CommonCache.getUidUrlStr()).toString());
                                    BookStoreActivity.this.titleTextView.setText("精品推荐");
                                    CommonCache.bookStoreTab = "精品推荐";
                                    BookStoreActivity.this.index = 0;
                                }
                            });
                        } else {
                            Log.v("xxx", "服务器连接失败");
                            Message msg = BookStoreActivity.this.msgHandler.obtainMessage();
                            msg.what = 20;
                            BookStoreActivity.this.msgHandler.sendMessage(msg);
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Each checked listener swaps its button's top icon and text colour between the pressed and
     * normal resources. Install it before setChecked so that the first state is drawn too.
     */
    class Menu5SearchCheckedListener implements CompoundButton.OnCheckedChangeListener {
        Menu5SearchCheckedListener() {
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Drawable topIcon;
            if (isChecked) {
                topIcon = BookStoreActivity.this.getResources().getDrawable(R.drawable.main_bottom_menu_shucheng_press);
                BookStoreActivity.this.menu_5_search.setCompoundDrawablesWithIntrinsicBounds(null, topIcon, null, null);
                BookStoreActivity.this.menu_5_search.setTextColor(BookStoreActivity.this.getResources().getColor(R.color.color__main_Press));
                return;
            }
            topIcon = BookStoreActivity.this.getResources().getDrawable(R.drawable.main_bottom_menu_shucheng);
            BookStoreActivity.this.menu_5_search.setCompoundDrawablesWithIntrinsicBounds(null, topIcon, null, null);
            BookStoreActivity.this.menu_5_search.setTextColor(BookStoreActivity.this.getResources().getColor(R.color.color__main_UnPress));
        }
    }

    class Menu2SpecialCheckedListener implements CompoundButton.OnCheckedChangeListener {
        Menu2SpecialCheckedListener() {
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Drawable topIcon;
            if (isChecked) {
                topIcon = BookStoreActivity.this.getResources().getDrawable(R.drawable.main_bottom_menu_tejia_press);
                BookStoreActivity.this.menu_2_special.setCompoundDrawablesWithIntrinsicBounds(null, topIcon, null, null);
                BookStoreActivity.this.menu_2_special.setTextColor(BookStoreActivity.this.getResources().getColor(R.color.color__main_Press));
                return;
            }
            topIcon = BookStoreActivity.this.getResources().getDrawable(R.drawable.main_bottom_menu_tejia);
            BookStoreActivity.this.menu_2_special.setCompoundDrawablesWithIntrinsicBounds(null, topIcon, null, null);
            BookStoreActivity.this.menu_2_special.setTextColor(BookStoreActivity.this.getResources().getColor(R.color.color__main_UnPress));
        }
    }

    /**
     * Uses the same server check as the other tab listeners, then loads the special-offer page and
     * sets index to 1.
     */
    class Menu2SpecialClickListener implements View.OnClickListener {
        Menu2SpecialClickListener() {
        }

        public void onClick(View v) {
            new Thread() {
                public void run() {
                    HttpResponse response = null;
                    HttpGet get = new HttpGet(new StringBuilder(String.valueOf(URLConfig.verson_update_url)).append("1").toString());
                    try {
                        response = new DefaultHttpClient().execute(get);
                        int statusCode = response.getStatusLine().getStatusCode();
                        Log.v("xxx", "statuscode : " + statusCode);
                        if (statusCode == HttpStatus.SC_OK) {
                            Log.v("xxx", "服务器正常");
                            BookStoreActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    BookStoreActivity.this.navigate(new StringBuilder(String.valueOf(URLConfig.menu_bottom_2url_special)).append("?").append(CommonCache.getUidUrlStr()).toString());
                                    BookStoreActivity.this.titleTextView.setText("今日特价");
                                    CommonCache.bookStoreTab = "今日特价";
                                    BookStoreActivity.this.index = 1;
                                }
                            });
                        } else {
                            Log.v("xxx", "服务器连接失败");
                            Message msg = BookStoreActivity.this.msgHandler.obtainMessage();
                            msg.what = 20;
                            BookStoreActivity.this.msgHandler.sendMessage(msg);
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Uses the same server check, but loads the menu_bottom_4url_cate page under the
     * featured-topic title and sets index to 2.
     */
    class Menu3TopicClickListener implements View.OnClickListener {
        Menu3TopicClickListener() {
        }

        public void onClick(View v) {
            new Thread() {
                public void run() {
                    HttpResponse response = null;
                    HttpGet get = new HttpGet(new StringBuilder(String.valueOf(URLConfig.verson_update_url)).append("1").toString());
                    try {
                        response = new DefaultHttpClient().execute(get);
                        int statusCode = response.getStatusLine().getStatusCode();
                        Log.v("xxx", "statuscode : " + statusCode);
                        if (statusCode == HttpStatus.SC_OK) {
                            Log.v("xxx", "服务器正常");
                            BookStoreActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    BookStoreActivity.this.navigate(new StringBuilder(String.valueOf(URLConfig.menu_bottom_4url_cate)).append("?").append(CommonCache.getUidUrlStr()).toString());
                                    BookStoreActivity.this.titleTextView.setText("特色专题");
                                    CommonCache.bookStoreTab = "特色专题";
                                    BookStoreActivity.this.index = 2;
                                }
                            });
                        } else {
                            Log.v("xxx", "服务器连接失败");
                            Message msg = BookStoreActivity.this.msgHandler.obtainMessage();
                            msg.what = 20;
                            BookStoreActivity.this.msgHandler.sendMessage(msg);
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    class Menu4CateCheckedListener implements CompoundButton.OnCheckedChangeListener {
        Menu4CateCheckedListener() {
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Drawable topIcon;
            if (isChecked) {
                topIcon = BookStoreActivity.this.getResources().getDrawable(R.drawable.main_bottom_menu_fenlei_press);
                BookStoreActivity.this.menu_4_cate.setCompoundDrawablesWithIntrinsicBounds(null, topIcon, null, null);
                BookStoreActivity.this.menu_4_cate.setTextColor(BookStoreActivity.this.getResources().getColor(R.color.color__main_Press));
                return;
            }
            topIcon = BookStoreActivity.this.getResources().getDrawable(R.drawable.main_bottom_menu_fenlei);
            BookStoreActivity.this.menu_4_cate.setCompoundDrawablesWithIntrinsicBounds(null, topIcon, null, null);
            BookStoreActivity.this.menu_4_cate.setTextColor(BookStoreActivity.this.getResources().getColor(R.color.color__main_UnPress));
        }
    }

    /**
     * Uses the same server check, but loads menu_bottom_3url_topic with "?uid=" plus the raw user
     * id instead of getUidUrlStr, and sets index to 3.
     */
    class Menu4CateClickListener implements View.OnClickListener {
        Menu4CateClickListener() {
        }

        public void onClick(View v) {
            new Thread() {
                public void run() {
                    HttpResponse response = null;
                    HttpGet get = new HttpGet(new StringBuilder(String.valueOf(URLConfig.verson_update_url)).append("1").toString());
                    try {
                        response = new DefaultHttpClient().execute(get);
                        int statusCode = response.getStatusLine().getStatusCode();
                        Log.v("xxx", "statuscode : " + statusCode);
                        if (statusCode == HttpStatus.SC_OK) {
                            Log.v("xxx", "服务器正常");
                            BookStoreActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    BookStoreActivity.this.navigate(new StringBuilder(String.valueOf(URLConfig.menu_bottom_3url_topic)).append("?uid=").append(CommonCache.curUserInfo.getUserId()).toString());
                                    BookStoreActivity.this.titleTextView.setText("分类浏览");
                                    CommonCache.bookStoreTab = "分类浏览";
                                    BookStoreActivity.this.index = 3;
                                }
                            });
                        } else {
                            Log.v("xxx", "服务器连接失败");
                            Message msg = BookStoreActivity.this.msgHandler.obtainMessage();
                            msg.what = 20;
                            BookStoreActivity.this.msgHandler.sendMessage(msg);
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Toggles between the top title bar and the search bar: when the search bar is hidden it is
     * shown and the top bar is hidden, and the other way round.
     */
    class BookshelfClickListener implements View.OnClickListener {
        BookshelfClickListener() {
        }

        public void onClick(View v) {
            if (BookStoreActivity.this.rl_bs_low.getVisibility() == View.INVISIBLE) {
                BookStoreActivity.this.rl_bs_low.setVisibility(View.VISIBLE);
                BookStoreActivity.this.rl_bs_up.setVisibility(View.INVISIBLE);
                return;
            }
            BookStoreActivity.this.rl_bs_low.setVisibility(View.INVISIBLE);
            BookStoreActivity.this.rl_bs_up.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the personal centre and finishes this activity, so back from there does not return to
     * the store.
     */
    class PercenterClickListener implements View.OnClickListener {
        PercenterClickListener() {
        }

        public void onClick(View v) {
            BookStoreActivity.this.startActivity(new Intent(BookStoreActivity.this.getApplicationContext(), PercenterActivity.class));
            BookStoreActivity.this.finish();
        }
    }

    class SearchKeyListener implements View.OnKeyListener {
        SearchKeyListener() {
        }

        /**
         * Acts only on the ACTION_DOWN of Enter, so one key press runs one search, and it consumes
         * the event. The title is set as well, before the page reports progress, and the soft
         * keyboard is then hidden.
         */
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (KeyEvent.KEYCODE_ENTER != keyCode || event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            BookStoreActivity.this.searchNetBook(BookStoreActivity.this.eText.getText().toString().trim());
            BookStoreActivity.this.titleTextView.setText("检索结果");
            CommonCache.bookStoreTab = "检索结果";
            ((InputMethodManager) BookStoreActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(BookStoreActivity.this.eText.getWindowToken(), 0);
            return true;
        }
    }

    class PayOkListener implements DialogInterface.OnClickListener {
        PayOkListener() {
        }

        public void onClick(DialogInterface dialog, int which) {
            BookStoreActivity.this.download();
        }
    }

    class WebViewFocusListener implements View.OnFocusChangeListener {
        WebViewFocusListener() {
        }

        public void onFocusChange(View v, boolean hasFocus) {
        }
    }

    class SearchEditorActionListener implements TextView.OnEditorActionListener {
        SearchEditorActionListener() {
        }

        /**
         * Runs the same search for the keyboard's search action, but returns false so the default
         * editor handling still runs.
         */
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                Log.v("xxx", "点击搜索");
                BookStoreActivity.this.searchNetBook(BookStoreActivity.this.eText.getText().toString().trim());
                CommonCache.bookStoreTab = "检索结果";
                ((InputMethodManager) BookStoreActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(BookStoreActivity.this.eText.getWindowToken(), 0);
            }
            return false;
        }
    }

    /**
     * Clears the field after dismissing, so calling it twice is harmless. Any exception from
     * dismiss is printed and swallowed.
     */
    public void closeProgress() {
        try {
            if (this.mProgress != null) {
                this.mProgress.dismiss();
                this.mProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the type and a fresh Book for download() to use later. execTack does the network work
     * and returns whether a download may start, and handUI calls download only when it receives
     * true.
     */
    private void sendRequestForTryRead(int type) {
        this.type = type;
        this.book = new Book();
        Alert.dialogTask(this, "正在获取图书信息,请稍候!", new Alert.ICallback<Boolean>() {
            public Boolean execTack() {
                try {
                    // The book-info request is tried up to three times while it returns null. If
                    // all three fail, parsing throws, and the outer catch sends code 4 and returns
                    // false.
                    BookStoreActivity.this.response = CustomerHttpClient.get(new StringBuilder(String.valueOf(URLConfig.book_info_url)).append("?id=").append(BookStoreActivity.this.curSelectID).toString());
                    if (BookStoreActivity.this.response == null) {
                        BookStoreActivity.this.response = CustomerHttpClient.get(new StringBuilder(String.valueOf(URLConfig.book_info_url)).append("?id=").append(BookStoreActivity.this.curSelectID).toString());
                        if (BookStoreActivity.this.response == null) {
                            BookStoreActivity.this.response = CustomerHttpClient.get(new StringBuilder(String.valueOf(URLConfig.book_info_url)).append("?id=").append(BookStoreActivity.this.curSelectID).toString());
                        }
                    }
                    JSONObject root = new JSONObject(BookStoreActivity.this.response);
                    BookStoreActivity.this.book.setBookname(root.getString("bookname"));
                    BookStoreActivity.this.book.setIsbn(root.getString("isbn"));
                    // A trial marks the book with myId -1. A full book swaps this.book for the
                    // result of CommonCache.SearchByBookName and then records the endbook name
                    // from the server.
                    if (type == 1) {
                        BookStoreActivity.this.book.setMyId(-1);
                    } else {
                        BookStoreActivity.this.book = CommonCache.SearchByBookName(BookStoreActivity.this.book);
                        BookStoreActivity.this.book.setEndbook(root.getString("endbook"));
                    }
                    BookStoreActivity.this.book.setServerBookId(BookStoreActivity.this.curSelectID);
                    BookStoreActivity.this.book.setCover(root.getString("cover"));
                    BookStoreActivity.this.book.setMaxcover(root.getString("maxcover"));
                    BookStoreActivity.this.book.setLocalUserId(CommonCache.curUserInfo.getUserId());
                    BookStoreActivity.this.checkIsDownloaded(BookStoreActivity.this.book.getBookname(), type);
                    BookStoreActivity.this.book.setAuthor(root.getString("author"));
                    BookStoreActivity.this.book.setPrice(root.getString("price"));
                    BookStoreActivity.this.book.setPartbook(root.getString("partbook"));
                    BookStoreActivity.this.book.setType(root.getString("type"));
                    // For a full book, a second request asks the pay URL whether the user may
                    // download; the uid is added only when logged in. A "down" value of "yes",
                    // ignoring case, returns true. Any other answer stores "msg" and sends code 10
                    // for the payment dialog. A failure also sends 10, and msgStr then keeps its
                    // earlier text.
                    if (type == 2) {
                        try {
                            if (CommonCache.curUserInfo.getIsLogin()) {
                                BookStoreActivity.this.response = CustomerHttpClient.get(new StringBuilder(String.valueOf(URLConfig.book_pay_url)).append("?id=").append(BookStoreActivity.this.curSelectID).append("&uid=").append(CommonCache.curUserInfo.getUserId()).toString());
                            } else {
                                BookStoreActivity.this.response = CustomerHttpClient.get(new StringBuilder(String.valueOf(URLConfig.book_pay_url)).append("?id=").append(BookStoreActivity.this.curSelectID).toString());
                            }
                            JSONObject root1 = new JSONObject(BookStoreActivity.this.response);
                            if ("yes".equalsIgnoreCase(root1.getString("down"))) {
                                return Boolean.valueOf(true);
                            }
                            BookStoreActivity.this.msgStr = root1.getString("msg");
                            BookStoreActivity.this.msgHandler.sendEmptyMessage(10);
                            return Boolean.valueOf(false);
                        } catch (Exception e) {
                            BookStoreActivity.this.msgHandler.sendEmptyMessage(10);
                            e.printStackTrace();
                            return Boolean.valueOf(false);
                        }
                    } else {
                        return Boolean.valueOf(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BookStoreActivity.this.msgHandler.sendEmptyMessage(4);
                    return Boolean.valueOf(false);
                }
            }

            public void handUI(Boolean isDown) {
                if (isDown.booleanValue()) {
                    BookStoreActivity.this.download();
                }
            }
        });
    }

    /**
     * Builds a JSON request with the type, the file name and, for full books, the user id. It is
     * encrypted with AESHelper.pubKey and sent as the param query value. Only "sys" equal to "1"
     * goes on. Otherwise code 1 shows a server-busy toast, and any exception sends code 4.
     * execTack returns true in every case, and handUI only logs.
     */
    private void download() {
        Log.v("xxx", "准备下载");
        Alert.dialogTask(this, "正在准备下载..", new Alert.ICallback<Boolean>() {
            public Boolean execTack() {
                try {
                    JSONObject params = new JSONObject();
                    if (BookStoreActivity.this.type == 1) {
                        params.put("type", "partfile");
                        params.put("fname", BookStoreActivity.this.book.getPartbook());
                    } else {
                        params.put("type", "endfile");
                        params.put("fname", BookStoreActivity.this.book.getEndbook());
                        params.put("uid", CommonCache.curUserInfo.getUserId());
                        Log.v("xxx", "下载 1 ");
                    }
                    params.put("key", "YOUR_DOWNLOAD_KEY");
                    String response = CustomerHttpClient.get(new StringBuilder(String.valueOf(URLConfig.book_download_url)).append("?client=android&param=").append(AESHelper.encrypt(params.toString(), AESHelper.pubKey)).toString());
                    JSONObject root = new JSONObject(response);
                    Log.v("xxx", response);
                    if ("1".equalsIgnoreCase(root.getString("sys"))) {
                        String fileUrl = root.getString("file");
                        BookStoreActivity.this.book.setFileUrl(fileUrl);
                        BookStoreActivity.this.book.setInstalltype(2);
                        Log.v("xxx", "下载 2 ");
                        String coverpath = "";
                        String[] urls = null;
                        HttpDownloader downloader = HttpDownloader.getInstance();
                        // An empty endbook name means a trial, so the cover goes to
                        // /yanshangBookTry/cover/. Otherwise it goes to the user's own cover
                        // folder, for example /yanshangBook/42/cover/ for user 42.
                        if ("".equals(BookStoreActivity.this.book.getEndbook())) {
                            coverpath = "/yanshangBookTry/cover/";
                        } else {
                            coverpath = "/yanshangBook/" + CommonCache.curUserInfo.getUserId() + "/cover/";
                        }
                        if (BookStoreActivity.this.book.getBookCover() != null) {
                            // The local cover name is the last "/" segment of the cover URL:
                            // ".../img/123.jpg" gives "123.jpg". Because && stops at the first
                            // false, the second fetch runs only if the first returned -1, and the
                            // third only if both failed.
                            urls = BookStoreActivity.this.book.getBookCover().split("/");
                            // up to three attempts to fetch the cover
                            if (-1 == downloader.downFile(BookStoreActivity.this.book.getBookCover(), coverpath, urls[urls.length - 1], 2) && -1 == downloader.downFile(BookStoreActivity.this.book.getBookCover(), coverpath, urls[urls.length - 1], 2)) {
                                downloader.downFile(BookStoreActivity.this.book.getBookCover(), coverpath, urls[urls.length - 1], 2);
                            }
                        }
                        // bookCover and coverUrl both end up as the same local path, because the
                        // second split takes the same last segment from the path just stored.
                        BookStoreActivity.this.book.setBookCover(Environment.getExternalStorageDirectory() + coverpath + urls[urls.length - 1]);
                        String[] coverUrls = BookStoreActivity.this.book.getBookCover().split("/");
                        String coverRealUrl = Environment.getExternalStorageDirectory() + coverpath + coverUrls[coverUrls.length - 1];
                        BookStoreActivity.this.book.setCoverUrl(coverRealUrl);
                        // The book file points into the trial folder or the user's book folder
                        // according to the same endbook test. Both use the partbook name, so later
                        // existence checks by partbook find it.
                        if ("".equals(BookStoreActivity.this.book.getEndbook())) {
                            BookStoreActivity.this.book.File = ZLFile.createFileByPath(Environment.getExternalStorageDirectory() + "/yanshangBookTry/" + BookStoreActivity.this.book.getPartbook());
                            Log.v("xxx", "插入数据库2：" + Environment.getExternalStorageDirectory() + "/yanshangBookTry/" + BookStoreActivity.this.book.getPartbook());
                        } else {
                            Log.v("xxx", "下载 3 --全本");
                            BookStoreActivity.this.book.File = ZLFile.createFileByPath(Environment.getExternalStorageDirectory() + "/yanshangBook/" + CommonCache.curUserInfo.getUserId() + "/book/" + BookStoreActivity.this.book.getPartbook());
                        }
                        Log.v("xxx", "下载3-1");
                        BookStoreActivity.this.book.setMyEncoding("cn");
                        BookStoreActivity.this.book.setMyLanguage("cn");
                        BookStoreActivity.this.book.setTitle(BookStoreActivity.this.book.getBookname());
                        BookStoreActivity.this.book.setLanguage(BookStoreActivity.this.book.getLanguage());
                        // Copies the prepared book into the shared CommonCache.toBeDoneBook. The
                        // cover field gets the local cover path, the progress is set to 1 and it
                        // is marked as not yet saved.
                        CommonCache.toBeDoneBook.setAboutbook(BookStoreActivity.this.book.getAboutbook());
                        CommonCache.toBeDoneBook.setAuthor(BookStoreActivity.this.book.getAuthor());
                        CommonCache.toBeDoneBook.setBookCover(BookStoreActivity.this.book.getBookCover());
                        CommonCache.toBeDoneBook.setBookname(BookStoreActivity.this.book.getBookname());
                        CommonCache.toBeDoneBook.setCover(BookStoreActivity.this.book.getBookCover());
                        CommonCache.toBeDoneBook.setCoverUrl(BookStoreActivity.this.book.getCoverUrl());
                        CommonCache.toBeDoneBook.setDirectory(BookStoreActivity.this.book.getDirectory());
                        CommonCache.toBeDoneBook.setEncoding(BookStoreActivity.this.book.getEncoding());
                        CommonCache.toBeDoneBook.setEndbook(BookStoreActivity.this.book.getEndbook());
                        CommonCache.toBeDoneBook.setFileUrl(BookStoreActivity.this.book.getFileUrl());
                        CommonCache.toBeDoneBook.setInstalltype(BookStoreActivity.this.book.getInstalltype());
                        CommonCache.toBeDoneBook.setIsbn(BookStoreActivity.this.book.getIsbn());
                        CommonCache.toBeDoneBook.setLanguage(BookStoreActivity.this.book.getLanguage());
                        CommonCache.toBeDoneBook.setMaxcover(BookStoreActivity.this.book.getMaxcover());
                        CommonCache.toBeDoneBook.setMyId(BookStoreActivity.this.book.getMyId());
                        CommonCache.toBeDoneBook.setMyIsSaved(false);
                        CommonCache.toBeDoneBook.setMyTitle(BookStoreActivity.this.book.getTitle());
                        CommonCache.toBeDoneBook.setPartbook(BookStoreActivity.this.book.getPartbook());
                        CommonCache.toBeDoneBook.setPrice(BookStoreActivity.this.book.getPrice());
                        CommonCache.toBeDoneBook.setTitle(BookStoreActivity.this.book.getTitle());
                        CommonCache.toBeDoneBook.setType(BookStoreActivity.this.book.getType());
                        CommonCache.toBeDoneBook.setProgress(1);
                        CommonCache.toBeDoneBook.setServerBookId(BookStoreActivity.this.book.getServerBookId());
                        CommonCache.toBeDoneBook.setLocalUserId(BookStoreActivity.this.book.getLocalUserId());
                        Log.v("xxx", "下载3-2");
                        // The book is saved before the library is reloaded, so allBooks includes
                        // it. isDownloadRunning is set before backToMain(true), so no second
                        // download can start while the main screen takes over.
                        BookStoreActivity.this.book.save();
                        Log.v("xxx", "下载3-3");
                        CommonCache.allBooks = CommonCache.loadBooks();
                        CommonCache.choosedBook = BookStoreActivity.this.book;
                        CommonCache.isDownloadRunning = true;
                        BookStoreActivity.this.backToMain(true);
                    } else {
                        BookStoreActivity.this.msgHandler.sendEmptyMessage(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BookStoreActivity.this.msgHandler.sendEmptyMessage(4);
                }
                return Boolean.valueOf(true);
            }

            public void handUI(Boolean result) {
                Log.v("xxx", "下载 4 ");
            }
        });
    }

    /**
     * Registers the activity with App again and redraws the personal-centre button for the current
     * login state. It returns early if the button is not in the current layout.
     */
    public void onNewIntent(Intent intent) {
        App.getInstance().addActivity(this);
        ImageButton pcenter = (ImageButton) findViewById(R.id.imgb_store_top_percenter);
        if (pcenter == null) {
            return;
        }
        if (CommonCache.curUserInfo.getIsLogin()) {
            pcenter.setBackgroundResource(R.drawable.menu_top_percenter_login);
        } else {
            pcenter.setBackgroundResource(R.drawable.menu_top_percenter);
        }
    }

    /**
     * checkTab runs every time the activity becomes visible, so returning from the main screen
     * reloads the saved store page.
     */
    protected void onStart() {
        checkTab();
        Log.v("xxx", "onStart");
        super.onStart();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            System.out.println("ORIENTATION_LANDSCAPE=2");
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            System.out.println("ORIENTATION_PORTRAIT=1");
        }
        super.onConfigurationChanged(newConfig);
    }

    private void refresh() {
        Log.i("fresh", "freshWebView");
    }

    /**
     * Only one refresh timer exists at a time, because the old one is cancelled first. The timer
     * thread is a daemon, so it does not keep the process alive, and the task runs once after 1000
     * ms.
     */
    public void runTimer() {
        cleanSendTimerTask();
        this.timer = new Timer("refreshTimer", true);
        this.timerTask = new RefreshTimerTask();
        this.timer.schedule(this.timerTask, 1000);
    }

    /**
     * Cancels the task before the timer, purges cancelled tasks and clears both fields. A later
     * runTimer therefore always starts from nothing.
     */
    private void cleanSendTimerTask() {
        if (this.timerTask != null) {
            this.timerTask.cancel();
            this.timerTask = null;
        }
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
    }

    @SuppressLint({"NewApi"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.book_store);
        App.getInstance().addActivity(this);
        bt_bs_delete = (Button) findViewById(R.id.bt_bs_delete);
        tv_bs_cancel = (TextView) findViewById(R.id.tv_bs_cancel);
        bt_bs_delete.setOnClickListener(new DeleteClickListener());
        tv_bs_cancel.setOnClickListener(new CancelClickListener());
        this.rdogMenu = (RadioGroup) findViewById(R.id.rg_menu);
        // isNormal becomes true only when an intent and its extras exist and the extra is true. A
        // missing intent or missing extras leaves it false.
        if (!(getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().getBoolean("isNormal", false))) {
            this.isNormal = true;
        }
        this.eText = (EditText) findViewById(R.id.et_bs_sousuo);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.eText.getWindowToken(), 0);
        this.webView = (WebView) findViewById(R.id.webView);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setBuiltInZoomControls(false);
        this.webView.setClickable(true);
        this.webView.getSettings().setAppCacheEnabled(false);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.titleTextView = (TextView) findViewById(R.id.book_store_title);
        this.webView.setWebViewClient(new StoreWebViewClient());
        this.webView.setWebChromeClient(new StoreChromeClient());
        this.webView.setOnKeyListener(new WebViewKeyListener());
        this.webView.setOnFocusChangeListener(new WebViewFocusListener());
        Display display = getWindowManager().getDefaultDisplay();
        if (display.getHeight() < display.getWidth()) {
            display.getWidth();
            display.getHeight();
        } else {
            display.getWidth();
            display.getHeight();
        }
        this.rl_bs_up = (RelativeLayout) findViewById(R.id.rl_bs_top);
        this.rl_bs_low = (RelativeLayout) findViewById(R.id.rl_bs_low);
        this.menu_1_rec = (RadioButton) findViewById(R.id.rdo_menu_bottom_1rec);
        this.menu_1_rec.setOnClickListener(new Menu1RecClickListener());
        this.menu_5_search = (RadioButton) findViewById(R.id.rdo_menu_bottom_5search);
        this.menu_5_search.setOnClickListener(new Menu5SearchClickListener());
        this.menu_5_search.setOnCheckedChangeListener(new Menu5SearchCheckedListener());
        // Its checked listener is installed just above, so checking the button here also draws it
        // in the pressed style.
        this.menu_5_search.setChecked(true);
        this.menu_2_special = (RadioButton) findViewById(R.id.rdo_menu_bottom_2special);
        this.menu_2_special.setOnCheckedChangeListener(new Menu2SpecialCheckedListener());
        this.menu_2_special.setOnClickListener(new Menu2SpecialClickListener());
        this.menu_3_topic = (RadioButton) findViewById(R.id.rdo_menu_bottom_3topic);
        this.menu_3_topic.setOnClickListener(new Menu3TopicClickListener());
        this.menu_4_cate = (RadioButton) findViewById(R.id.rdo_menu_bottom_4cate);
        this.menu_4_cate.setOnCheckedChangeListener(new Menu4CateCheckedListener());
        this.menu_4_cate.setOnClickListener(new Menu4CateClickListener());
        this.menu_top_bookshelf = (ImageView) findViewById(R.id.menu_top_bookshelf);
        this.menu_top_bookshelf.setOnClickListener(new BookshelfClickListener());
        ImageButton menu_top_percenter = (ImageButton) findViewById(R.id.imgb_store_top_percenter);
        menu_top_percenter.setOnClickListener(new PercenterClickListener());
        if (CommonCache.curUserInfo.getIsLogin()) {
            menu_top_percenter.setBackgroundResource(R.drawable.menu_top_percenter_login);
        } else {
            menu_top_percenter.setBackgroundResource(R.drawable.menu_top_percenter);
        }
        // The search field is looked up again before its key and editor-action listeners are
        // attached, and the keyboard is hidden.
        this.eText = (EditText) findViewById(R.id.et_bs_sousuo);
        this.eText.setOnKeyListener(new SearchKeyListener());
        this.eText.setOnEditorActionListener(new SearchEditorActionListener());
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.eText.getWindowToken(), 0);
    }

    /**
     * The URL saved for the return trip is the current WebView URL, because that assignment
     * replaces the earlier copy of bookDetailUrl. MainActivity starts with an isFromDown flag and
     * a slide animation, and this activity is not finished.
     */
    public void backToMain(boolean isFromDown) {
        CommonCache.bookStoreUrl = CommonCache.bookDetailUrl;
        Log.v("xxx", "bookDetailUrl：" + CommonCache.bookDetailUrl);
        Log.v("xxx", "bookStoreUrl：" + CommonCache.bookStoreUrl);
        Log.v("xxx", "当前页面的URL：" + this.webView.getUrl());
        CommonCache.bookStoreUrl = this.webView.getUrl();
        Log.v("xxx", CommonCache.bookStoreUrl);
        Intent bintent = new Intent(this, MainActivity.class);
        bintent.putExtra("isFromDown", isFromDown);
        Log.v("xxx", "下载 5 ");
        startActivity(bintent);
        Log.v("xxx", "下载 5-1 ");
        overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
    }

    /**
     * Restores the store page from CommonCache.bookStoreUrl, or loads the recommended page when it
     * is null. If the saved URL has "id=" and "&uid=", the id is the text up to the next "&".
     * Example: "...?id=123&uid=42" splits into "123&u" and gives "123". A matching owned full book
     * adds "&hasdown=yes" once and steps the WebView back one page.
     */
    public void checkTab() {
        TextView titleTextView = (TextView) findViewById(R.id.book_store_title);
        if (CommonCache.bookStoreUrl != null) {
            Iterator it;
            Book tmpbook;
            if (CommonCache.bookStoreUrl.contains("id=") && CommonCache.bookStoreUrl.contains("&uid=")) {
                String bookId = CommonCache.bookStoreUrl.split("id=")[1].split("&")[0];
                it = CommonCache.allBooks.iterator();
                while (it.hasNext()) {
                    tmpbook = (Book) it.next();
                    if (tmpbook.getServerBookId().trim().equals(bookId.trim()) && !"".equals(tmpbook.getEndbook().trim())) {
                        if (!CommonCache.bookStoreUrl.contains("&hasdown=yes")) {
                            CommonCache.bookStoreUrl = new StringBuilder(String.valueOf(CommonCache.bookStoreUrl)).append("&hasdown=yes").toString();
                        }
                        if (this.webView.canGoBack()) {
                            this.webView.goBack();
                        }
                        break;
                    }
                }
            }
            // When isNormal is set, a book-detail URL is loaded as is if it already has both
            // "?id=" and "&uid="; otherwise the current user id is added first. Any other saved
            // URL is loaded unchanged.
            if (this.isNormal) {
                Log.v("xxx", " --isNormal = " + this.isNormal);
                Log.v("xxx", "bookStoreUrl = " + CommonCache.bookStoreUrl);
                if (CommonCache.bookStoreUrl.contains("http://www.bookstore.example/app_yans/01_01_android.aspx?id=")) {
                    if (CommonCache.bookStoreUrl.contains("&uid=") && CommonCache.bookStoreUrl.contains("?id=")) {
                        navigate(CommonCache.bookStoreUrl);
                    } else {
                        navigate(new StringBuilder(String.valueOf(CommonCache.bookStoreUrl)).append("&uid=").append(CommonCache.curUserInfo.getUserId()).toString());
                    }
                } else {
                    navigate(CommonCache.bookStoreUrl);
                }
            } else {
                navigate(CommonCache.bookStoreUrl);
            }
        } else {
            navigate(new StringBuilder(String.valueOf(URLConfig.menu_bottom_1url_rec)).append("?").append(CommonCache.getUidUrlStr()).toString());
            titleTextView.setText("精品推荐");
            CommonCache.bookStoreTab = "精品推荐";
        }
    }

    /**
     * Anywhere but a book-detail page (or with a blank URL), back finishes the activity. On a
     * detail page it uses the WebView history, and with no history it falls back to the
     * recommended page.
     */
    public void onBackPressed() {
        if (!StringUtil.isNotBlankAndEmpty(this.webView.getUrl()) || !this.webView.getUrl().contains("http://www.bookstore.example/app_yans/01_01_android.aspx?id=")) {
            finish();
            Log.v("xxx", "finish");
        } else if (this.webView.canGoBack()) {
            Log.v("xxx", "goback");
            this.webView.goBack();
        } else {
            navigate(new StringBuilder(String.valueOf(URLConfig.menu_bottom_1url_rec)).append("?").append(CommonCache.getUidUrlStr()).toString());
            this.titleTextView.setText("精品推荐");
            CommonCache.bookStoreTab = "精品推荐";
            Log.v("xxx", "返回 精品推荐");
        }
    }

    /**
     * Consumes the menu key so no options menu opens. Every other key goes to the default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, ev);
    }

    /**
     * Returns true only when both the partner and seller ids are non-empty. Code 10 shows a setup
     * dialog instead of paying when it is false.
     */
    private boolean checkInfo() {
        String partner = "YOUR_ALIPAY_PARTNER_ID";
        String seller = "YOUR_ALIPAY_SELLER_ID";
        return partner != null && partner.length() > 0 && seller != null && seller.length() > 0;
    }

    /**
     * Fetches book info once; a null reply sends code 4. Missing fields default to an empty
     * string, or "0" for the price, and "￥" is removed, so "￥12.50" becomes "12.50". An empty name
     * stops with a toast. The order number is the id and user id joined by "_", such as "123_42".
     * The description is "author:name,about".
     */
    public void go2Alipay() {
        new JSONObject();
        try {
            String response = CustomerHttpClient.get(new StringBuilder(String.valueOf(URLConfig.book_info_url)).append("?id=").append(this.curSelectID).toString());
            if (response == null) {
                this.msgHandler.sendEmptyMessage(4);
            } else {
                JSONObject root = new JSONObject(response);
                String bName;
                if (root.has("bookinfoid")) {
                    root.getString("bookinfoid");
                }
                if (root.has("bookname")) {
                    bName = root.getString("bookname");
                } else {
                    bName = "";
                }
                String bAuthor;
                if (root.has("author")) {
                    bAuthor = root.getString("author");
                } else {
                    bAuthor = "";
                }
                String bbook;
                if (root.has("aboutbook")) {
                    bbook = root.getString("aboutbook");
                } else {
                    bbook = "";
                }
                String bPrice;
                if (root.has("price")) {
                    bPrice = root.getString("price").replace("￥", "");
                } else {
                    bPrice = "0";
                }
                try {
                    if ("".equals(bName)) {
                        Toast.makeText(this, "图书信息不完整,请重试", 0).show();
                    } else {
                        String orderInfo = AlipayHelper.getOrderInfo(bName, new StringBuilder(String.valueOf(this.curSelectID)).append("_").append(CommonCache.curUserInfo.getUserId()).toString(), new StringBuilder(String.valueOf(bAuthor)).append(":").append(bName).append(",").append(bbook).toString(), bPrice);
                        String signType = AlipayHelper.getSignType();
                        // The signature is URL-encoded and put in quotes after "&sign=", then the
                        // sign type follows. MobileSecurePayer reports the outcome to msgHandler
                        // as code 1001. The progress dialog is shown only when pay returns true,
                        // after any earlier one is closed. An exception outside the inner try is
                        // swallowed without feedback.
                        String strsign = AlipayHelper.sign(signType, orderInfo);
                        Log.v("sign:", strsign);
                        strsign = URLEncoder.encode(strsign);
                        String info = new StringBuilder(String.valueOf(orderInfo)).append("&sign=").append("\"").append(strsign).append("\"").append("&").append(AlipayHelper.getSignType()).toString();
                        Log.v("orderInfo:", info);
                        MobileSecurePayer msp = new MobileSecurePayer();
                        if (msp.pay(info, this.msgHandler, 1001, this)) {
                            closeProgress();
                            this.mProgress = BaseHelper.showProgress(this, null, "正在支付", false, true);
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(this, R.string.remote_call_failed, 0).show();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Pushes cookies to storage before loading, so a session cookie set during link handling is
     * sent with the request.
     */
    public void navigate(String url) {
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();
        this.webView.loadUrl(url);
    }

    /**
     * The keyword is UTF-8 URL-encoded and placed right after the search URL, then "&" and the uid
     * query are added. Example: "java" gives search URL + "java&" + uid string. An empty keyword
     * still loads the search page with nothing after the base URL.
     */
    public void searchNetBook(String keyword) {
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();
        try {
            keyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        this.webView.loadUrl(new StringBuilder(String.valueOf(URLConfig.menu_bottom_5url_search)).append(keyword).append("&").append(CommonCache.getUidUrlStr()).toString());
    }

    /**
     * Compares names ignoring case and returns at the first match of the right kind. For type 2
     * that is a record with a non-empty endbook, and for type 1 a record whose endbook is null or
     * empty. A matching name of the wrong kind lets the search go on, and a null or empty name
     * returns false.
     */
    public boolean checkIsDownloaded(String bookName, int type) {
        for (Book bbk : CommonCache.allBooks) {
            if (bookName != null && !"".equals(bookName) && bookName.equalsIgnoreCase(bbk.getBookname())) {
                if (type == 2 && bbk.getEndbook() != null && !"".equals(bbk.getEndbook())) {
                    return true;
                } else if (type == 1 && (bbk.getEndbook() == null || "".equals(bbk.getEndbook()))) {
                    return true;
                }
            }
        }
        return false;
    }

    public void payForBook(String bookId) {
        new JSONObject();
    }
}
