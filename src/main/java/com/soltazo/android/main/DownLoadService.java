/*
 * A bound service that downloads books one at a time through the system DownloadManager and
 * reports progress to one listener. downLoadBook queues a request for a pending book and stores
 * its id in preferences. A ContentObserver on download changes calls updateView, which posts bytes
 * and status to msgHandler, and msgHandler turns them into percent callbacks. When the completion
 * broadcast matches the stored id with a successful status, CompleteReceiver processes the file,
 * saves the book and resets the download state shared in CommonCache. Clients bind, call
 * getService and set the listener before any download starts, since the callbacks call it without
 * a null check.
 */
package com.soltazo.android.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.soltazo.android.cache.CommonCache;
import com.soltazo.android.utils.DownloadManagerPro;
import com.soltazo.android.utils.PreferencesUtils;
import com.soltazo.reader.util.Utils;

import java.io.File;
import java.text.DecimalFormat;

import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

public class DownLoadService extends Service {

	/**
	 * Static and shared by downLoadBook, CompleteReceiver and saveBook; it is set when a download
	 * is queued and cleared after a successful completion.
	 */
	private static String path;

	public static final int KB_2_BYTE = 1024;
	public static final int MB_2_BYTE = 1024 * 1024;
	static final DecimalFormat DOUBLE_DECIMAL_FORMAT = new DecimalFormat("0.##");

	/**
	 * Zero until a download is queued; initData reloads it from preferences so a download queued
	 * before the service was recreated is still matched.
	 */
	private long downloadId = 0;
	public static final String KEY_NAME_DOWNLOAD_ID = "downloadId";
	private DownloadChangeObserver downloadObserver;
	private CompleteReceiver completeReceiver;

	private DownloadManagerPro downloadManagerPro;

	private DownloadManager downloadManager;

	/**
	 * Taken from CommonCache.choosedBook when downLoadBook runs; completion handling acts only
	 * while it is non-null.
	 */
	Book thedownloadingbook = null;

	/**
	 * index makes the code-101 callback fire only once per download; it is reset to 0 after
	 * completion.
	 */
	private int index = 0, progress = 0;

	/**
	 * "what" codes sent by this service: 111 when a download is queued, 101 once progress passes
	 * 60 percent, 0 on completion, and -1 alongside a real percent value in progress.
	 */
	public interface OnDownLoadProgressListener {
		public void onDownLoadProgress(int progress, int what);
	}

	private OnDownLoadProgressListener onDownLoadProgressListener;

	@Override
	@SuppressLint("InlinedApi")
	public IBinder onBind(Intent intent) {
		return new DownLoadBinder();
	}

	public class DownLoadBinder extends Binder {

		public DownLoadService getService() {
			return DownLoadService.this;
		}

	}

	public void setOnDownLoadProgressListener(OnDownLoadProgressListener onDownLoadProgressListener) {
		this.onDownLoadProgressListener = onDownLoadProgressListener;
	}

	public void startDownLoad() {
		Log.v("xxx", "开始下载。。。");
	}

	@Override
	@SuppressLint("InlinedApi")
	public void onCreate() {
		super.onCreate();
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		downloadManagerPro = new DownloadManagerPro(downloadManager);
		// Built here, after construction, when msgHandler is already set, so its change callbacks
		// arrive through that handler.
		downloadObserver = new DownloadChangeObserver();
		completeReceiver = new CompleteReceiver();

		registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// true also observes URIs below CONTENT_URI. Both registrations are undone in onDestroy.
		getContentResolver().registerContentObserver(DownloadManagerPro.CONTENT_URI, true, downloadObserver);
		// Runs last because updateView needs downloadManagerPro and the handler in place.
		initData();
	}

	@SuppressLint("NewApi")
	public void downLoadBook(String url, String filePath, String name) {
		Log.v("xxx", "down -1");
		path = filePath;
		thedownloadingbook = CommonCache.choosedBook;
		// Reloaded first so install types reflect the latest saved state.
		CommonCache.allBooks = CommonCache.loadBooks();

		if (!CommonCache.isDownloadRunning) {
			Log.v("xxx", "down -x");
			return;
		}
		Log.v("xxx", "down -2");
		Log.v("xxx", "MyId : " + CommonCache.curDownloadBook.getMyId());
		for (Book book : CommonCache.allBooks) {
			Log.v("xxx", "book.getId : " + book.getId());
			// Only the first book with install type 2 that is not the current download is queued,
			// and it uses the given url; the loop breaks after it.
			if (book.getInstalltype() == 2 && book.getMyId() != CommonCache.curDownloadBook.getMyId()) {
				CommonCache.curDownloadBook = book;
				onDownLoadProgressListener.onDownLoadProgress(-1, 111);
				Log.v("xxx", "downloadManager : 开始下载");
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.setVisibleInDownloadsUi(false);
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
				// save the file under the given public directory of the SDCard
				request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + filePath, name)));

				downloadId = downloadManager.enqueue(request);
				Log.v("xxx", "downloadId : " + downloadId);
				// save the downloadId to sharePreference
				PreferencesUtils.putLong(this, KEY_NAME_DOWNLOAD_ID, downloadId);
				updateView();
				break;
			}
		}

	}

	class DownloadChangeObserver extends ContentObserver {

		public DownloadChangeObserver() {
			super(msgHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			updateView();
		}
	}

	class CompleteReceiver extends BroadcastReceiver {

		@Override
		@SuppressLint("InlinedApi")
		public void onReceive(Context context, Intent intent) {
			String userid = CommonCache.curUserInfo.getUserId();
			long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			// Broadcasts for other downloads are ignored; an intent with no id extra yields -1.
			if (completeDownloadId == downloadId) {
				initData();
				updateView();
				if (downloadManagerPro.getStatusById(downloadId) == DownloadManager.STATUS_SUCCESSFUL) {
					Log.v("xxx", "downloadManager : complete");
					Log.v("xxx", "path : " + path);
					if (thedownloadingbook != null) {
						// With an empty endbook, the file is processed in the download's own
						// directory; otherwise it is processed in a per-user directory built from
						// the user id.
						if (thedownloadingbook.getEndbook().equals("")) {
							Utils.processFile(Environment.getExternalStorageDirectory() + path,
									thedownloadingbook.getPartbook(), DownLoadService.this);
							ZLFile.createFileByPath(Environment.getExternalStorageDirectory() + path + thedownloadingbook.getPartbook());
						} else {
							Utils.processFile(Environment.getExternalStorageDirectory() + "/yanshangBook/"+ userid +"/book/",
									thedownloadingbook.getPartbook(), DownLoadService.this);
							ZLFile.createFileByPath(Environment.getExternalStorageDirectory() + "/yanshangBook/"+ userid +"/book/"+thedownloadingbook.getPartbook());
						}
						// Runs before path is cleared because saveBook builds the file URL from
						// the static path field.
						saveBook(thedownloadingbook, path);
						thedownloadingbook = null;
						path = null;
						downloadId = 0;
						
						// Resetting the shared state lets the next downLoadBook pick a new book;
						// with isDownloadRunning false, downLoadBook returns early until a caller
						// sets it again.
						CommonCache.choosedBook = new Book();
						CommonCache.curDownloadBook = new Book();
						Log.v("xxx", "新的Id：" + CommonCache.curDownloadBook.getMyId());
						CommonCache.isDownloadRunning = false;
						Log.v("xxx", "isDownloadRunning : " + CommonCache.isDownloadRunning);
						onDownLoadProgressListener.onDownLoadProgress(-1, 0);
						index = 0;
					}
					
				}
			}
		}

	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void updateView() {
		// Index 0 is downloaded bytes and index 1 is total bytes, sent as arg1 and arg2; the
		// status at index 2 goes in obj.
		int[] bytesAndStatus = downloadManagerPro.getBytesAndStatus(downloadId);
		msgHandler.sendMessage(msgHandler.obtainMessage(100, bytesAndStatus[0], bytesAndStatus[1],
				Integer.valueOf(bytesAndStatus[2])));
	}

	@SuppressLint("HandlerLeak")
	public Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				int status = (Integer) msg.obj;
				if (isDownloading(status)) {
					
					Log.v("xxx", String.valueOf(msg.arg1));
					// A negative total skips the percent report. For example, 3,145,728 of
					// 5,242,880 bytes is exactly 60 and does not trigger 101; the first report at
					// 61 does, and index then blocks repeats.
					if(msg.arg2>=0){
						Log.v("xxx", String.valueOf(msg.arg1));
						Log.v("xxx", getNotiPercent(msg.arg1, msg.arg2));
						CommonCache.curDownloadBook.setProgress(getNotiPercent2(msg.arg1, msg.arg2));
						onDownLoadProgressListener.onDownLoadProgress(getNotiPercent2(msg.arg1, msg.arg2),-1);
						if(getNotiPercent2(msg.arg1, msg.arg2)>60&&index==0){
							Log.v("xxx", "progress == "+getNotiPercent2(msg.arg1, msg.arg2));
							onDownLoadProgressListener.onDownLoadProgress(-1,101);
							index++;
						}
					}
					
					break;
				}
				// Final statuses are only logged here; completion work happens in
				// CompleteReceiver.
				if (status == DownloadManager.STATUS_FAILED) {
					Log.v("xxx", "downloadmanager--:下载失败");
				} else if (status == DownloadManager.STATUS_SUCCESSFUL) {
					Log.v("xxx", "downloadmanager--:下载成功");
				} else if (status != DownloadManager.STATUS_PAUSED) {
					Log.v("xxx", "downloadmanager--:未知情况");
				}
				break;
			}
		}
	};

	/** Initialize the download task info **/
	private void initData() {
		Log.v("xxx", "-----initData----");
		this.downloadId = PreferencesUtils.getLong(DownLoadService.this, KEY_NAME_DOWNLOAD_ID);
		Log.v("xxx", "downloadId : " + downloadId);
		updateView();
	}

	/**
	 * Uses 1024-based units, and "0.##" drops trailing zeros: 1536 gives "1.5K", 2048 gives "2K",
	 * 1572864 gives "1.5M", 512 gives "512B", and zero or negative gives "0M".
	 */
	public static CharSequence getAppSize(long size) {
		if (size <= 0) {
			return "0M";
		}

		if (size >= MB_2_BYTE) {
			return new StringBuilder(16).append(DOUBLE_DECIMAL_FORMAT.format((double) size / MB_2_BYTE)).append("M");
		} else if (size >= KB_2_BYTE) {
			return new StringBuilder(16).append(DOUBLE_DECIMAL_FORMAT.format((double) size / KB_2_BYTE)).append("K");
		} else
			return new StringBuilder(16).append(size).append("B").toString();
	}

	/**
	 * Truncates rather than rounds and clamps at 100; a non-positive progress or max gives 0. For
	 * example, 1 of 3 gives 33.33, then "33%".
	 */
	public static String getNotiPercent(long progress, long max) {
		int rate = 0;
		if (progress > 0 && max > 0) {
			if (progress > max) {
				rate = 100;
			} else {
				rate = (int) ((double) progress / max * 100);
			}
		}
		return new StringBuilder(16).append(rate).append("%").toString();
	}

	/**
	 * Same calculation as getNotiPercent but returns the bare int.
	 */
	public static int getNotiPercent2(long progress, long max) {
		int rate = 0;
		if (progress > 0 && max > 0) {
			if (progress > max) {
				rate = 100;
			} else {
				rate = (int) ((double) progress / max * 100);
			}
		}
		return rate;
	}

	@SuppressLint("InlinedApi")
	public static boolean isDownloading(int downloadManagerStatus) {
		return downloadManagerStatus == DownloadManager.STATUS_RUNNING
				|| downloadManagerStatus == DownloadManager.STATUS_PAUSED
				|| downloadManagerStatus == DownloadManager.STATUS_PENDING;
	}
	
	
	/**
	 * Marks the book as downloaded (install type 3) and not saved, then copies its fields into
	 * CommonCache.toBeDoneBook. The cover is taken from getBookCover and MyTitle from getTitle. It
	 * then saves the book and reloads the shared list.
	 */
	static void saveBook(Book book, String bookpath) {
		book.setMyIsSaved(false);
		book.setInstalltype(3);
		book.setFileUrl(Environment.getExternalStorageDirectory()+path+book.getPartbook());
		
		CommonCache.toBeDoneBook.setAboutbook(book.getAboutbook());
		CommonCache.toBeDoneBook.setAuthor(book.getAuthor());
		CommonCache.toBeDoneBook.setBookCover(book.getBookCover());
		CommonCache.toBeDoneBook.setBookname(book.getBookname());
		CommonCache.toBeDoneBook.setCover(book.getBookCover());
		CommonCache.toBeDoneBook.setCoverUrl(book.getCoverUrl());
		CommonCache.toBeDoneBook.setDirectory(book.getDirectory());
        CommonCache.toBeDoneBook.setEncoding(book.getEncoding());
        CommonCache.toBeDoneBook.setEndbook(book.getEndbook());
        CommonCache.toBeDoneBook.setFileUrl(book.getFileUrl());
        CommonCache.toBeDoneBook.setInstalltype(book.getInstalltype());
        CommonCache.toBeDoneBook.setIsbn(book.getIsbn());
        CommonCache.toBeDoneBook.setLanguage(book.getLanguage());
        CommonCache.toBeDoneBook.setMaxcover(book.getMaxcover());
        CommonCache.toBeDoneBook.setMyId(book.getMyId());
        CommonCache.toBeDoneBook.setMyIsSaved(false);
        CommonCache.toBeDoneBook.setMyTitle(book.getTitle());
        CommonCache.toBeDoneBook.setPartbook(book.getPartbook());
        CommonCache.toBeDoneBook.setPrice(book.getPrice());
        CommonCache.toBeDoneBook.setTitle(book.getTitle());
        CommonCache.toBeDoneBook.setType(book.getType());
		book.save();
		CommonCache.allBooks = CommonCache.loadBooks();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the two registrations made in onCreate.
		unregisterReceiver(completeReceiver);
		getContentResolver().unregisterContentObserver(downloadObserver);
	}
}
