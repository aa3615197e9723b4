/*
 * Downloads books queued in CommonCache.allBooks to external storage, driven by a Timer that calls
 * checkAndDownload every second once runTimer has been called. When CommonCache.isDownloadRunning
 * is false, a tick picks the first book with install type 2 that is not
 * CommonCache.curDownloadBook, marks it current and running, and starts a thread that calls
 * download. download streams the file through the HttpDownloader singleton and FileUtils into a
 * per-user folder. saveBook then points the book at its local path, sets install type 3, copies
 * its fields into CommonCache.toBeDoneBook, saves it and reloads allBooks. Progress reaches the
 * Handler given to runTimer as empty messages: 0 for idle or finished, and DOWNLOAD_FAILED for a
 * failed transfer.
 */
package com.soltazo.android.utils;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.soltazo.android.cache.CommonCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

public class BookDownloader {
	static String userid;
	/**
	 * A single process-wide daemon timer thread; every tick of timerTask runs on it, one after
	 * another.
	 */
	public static Timer timer = new Timer("bookDownloadTimer", true);

	/**
	 * The handler and activity go into static fields before scheduling, because the task reads
	 * them on the timer thread. The first run comes after 0 ms, then one every 1000 ms. The same
	 * TimerTask instance can be scheduled only once, so a second call throws
	 * IllegalStateException.
	 */
	public static void runTimer(Handler ui_handler, Activity activity) {
		msgHandler = ui_handler;
		mActivity = activity;
		timer.scheduleAtFixedRate(timerTask, 0, 1000);
	}

	public static HttpDownloader downloader = null;
	public static Boolean isTimerTaskRunning = false;
	public static TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			checkAndDownload(mActivity);
			isTimerTaskRunning = true;
		}
	};

	// 处理显示
	static Handler msgHandler = null;
	static Activity mActivity = null;
	final static int DOWNLOAD_FAILED = 8;

	/**
	 * curDownloadBook must be non-null before the first tick, because its id is read for each book
	 * with type 2. Each book passed over before a match sends message 0 and clears the running
	 * flag. If nothing matches, the handler gets one 0 per book. Example: with types [3, 2], book
	 * one sends 0, and book two starts a download and ends the loop.
	 */
	public static void checkAndDownload(final Activity activity) {
		if (!CommonCache.isDownloadRunning) {
			for (final Book book : CommonCache.allBooks) {
				if (book.getInstalltype() == 2
						&& book.getMyId() != CommonCache.curDownloadBook
								.getMyId()) {
					CommonCache.curDownloadBook = book;
					CommonCache.isDownloadRunning = true;
					Thread downloadThread = new Thread(new Runnable() {

						@Override
						public void run() {
							int ret = download(
									CommonCache.curDownloadBook, activity);
							// On -1, the book keeps type 2 but remains curDownloadBook, so later
							// ticks skip it until another book becomes current.
							if (ret == 1 || ret == 0) {
								book.setInstalltype(3);
								book.save();
							}
						}
					});
					downloadThread.start();
					break;
				} else {
					CommonCache.isDownloadRunning = false;
					if (msgHandler != null) {
						msgHandler.sendEmptyMessage(0);
					}
				}
			}
		}
	}

	// 下载
	public static int download(Book book, Activity activity) {
		// 下载文件
		downloader = HttpDownloader.getInstance();
		Log.v("xxx", "go2download" + book.getFileUrl());
		userid = CommonCache.curUserInfo.getUserId();
		// An empty endbook selects the trial folder /yanshangBookTry/<userid>/book/; any other
		// value selects /yanshangBook/<userid>/book/. Both sit under the external storage root,
		// and partbook is the file name.
		int value = downloader.downFile(book.getFileUrl(), (book.getEndbook()
				.equals("")) ? ("/yanshangBookTry/" + userid + "/book/") : ("/yanshangBook/" + userid + "/book/"),
						book.getPartbook(), 1);
		if (-1 == value) {
			CommonCache.isDownloadRunning = false;
			return -1;
		} else {
			// downFile returns only -1 or 0, so this branch handles every successful download. It
			// calls ZLFile.createFileByPath with the full local path, saves the book, clears the
			// running flag and sends message 0.
			if (value != 1) {

				if (book.getEndbook().equals("")) { // 试读
					ZLFile.createFileByPath(Environment
							.getExternalStorageDirectory()
							+ "/yanshangBookTry/" + userid + "/book/"
							+ book.getPartbook());
				} else {
					ZLFile.createFileByPath(Environment
							.getExternalStorageDirectory()
							+ "/yanshangBook/" + userid + "/book/"
							+ book.getPartbook());
				}
				saveBook(book);
				CommonCache.isDownloadRunning = false;
				if (msgHandler != null) {
					msgHandler.sendEmptyMessage(0);
				}
				return 0;
			} else {
				saveBook(book);
				return 1;
			}
		}
	}

	/**
	 * The stored fileUrl switches from the remote URL to the local absolute path, for example the
	 * external root + "/yanshangBook/" + userid + "/book/" + partbook. toBeDoneBook receives the
	 * same values field by field, and both its bookCover and cover are taken from getBookCover.
	 */
	static void saveBook(Book book) {
		userid = CommonCache.curUserInfo.getUserId();
		book.setMyIsSaved(false);
		book.setInstalltype(3);
		book.setFileUrl(new StringBuilder()
				.append(Environment.getExternalStorageDirectory())
				.append(book.getEndbook().equals("") ? ("/yanshangBookTry/"
						+ userid + "/book/") : ("/yanshangBook/"
						+ userid + "/book/")).append(book.getPartbook())
				.toString());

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
		// Replaces the whole cached list with a fresh load, so the books saved above are read back
		// from storage.
		CommonCache.allBooks = CommonCache.loadBooks();
	}

	public static void donwloadBookCover(final Book book) {
	}

	/**
	 * 自定义文件类
	 */
	static class FileUtils {
		private String SDPATH;

		public String getSDPATH() {
			return SDPATH;
		}

		/**
		 * SDPATH ends in "/". Paths that also start with "/", as download's do, give a double
		 * slash, which java.io.File collapses.
		 */
		public FileUtils() {
			// 得到当前外部存储设备的目录( /SDCARD )
			SDPATH = Environment.getExternalStorageDirectory() + "/";
		}

		/**
		 * 在SD卡上创建文件
		 * 
		 * @throws IOException
		 */
		public File creatSDFile(String fileName) throws IOException {
			// Creates missing parent folders first. createNewFile returns false without error if
			// the file already exists, and the file is returned either way.
			File file = new File(SDPATH + fileName);
			file.getParentFile().mkdirs();
			file.createNewFile();
			return file;
		}

		/**
		 * 在SD卡上创建目录
		 */
		public File creatSDDir(String dirName) {
			File dir = new File(SDPATH + dirName);
			dir.mkdirs();
			return dir;
		}

		/**
		 * 判断文件是否存在
		 */
		public boolean isFileExist(String fileName) {
			File file = new File(SDPATH + fileName);
			return file.exists();
		}

		/**
		 * 如果文件存在就删除
		 */
		public void ifFileExistDel(String fileName) {
			File file = new File(SDPATH + fileName);
			if (file.exists())
				file.delete();
		}

		/**
		 * 根据输入流往SD卡指定的路径创建文件
		 */
		public File write2SDFromInput(String path, String fileName,
				InputStream input, int type) {
			// Copies in 5 KB chunks until read returns -1. available() only estimates how many
			// bytes can be read without blocking, so the logged total is not the file size. Any
			// exception clears isDownloadRunning, closes the output and returns null, and downFile
			// reports that null as DOWNLOAD_FAILED; a partly written file stays on disk.
			File file = null;
			OutputStream output = null;
			try {
				creatSDDir(path);
				file = creatSDFile(path + fileName);
				output = new FileOutputStream(file);
				byte buffer[] = new byte[1024 * 5];
				int bookFileTotalSize = 0;
				int bookFileCurSize = 0;
				bookFileTotalSize = input.available();

				int temp = 0;
				while ((temp = input.read(buffer)) != -1) {
					output.write(buffer, 0, temp);
					bookFileCurSize += temp;
					bookFileTotalSize = input.available();
					Log.i("download", "total=" + bookFileTotalSize
							+ ",cur size=" + bookFileCurSize);
				}
				output.flush();
				output.close();

			} catch (Exception e) {
				CommonCache.isDownloadRunning = false;
				e.printStackTrace();
				file = null;
				if (output != null) {
					try {
						output.close();
					} catch (IOException ex) {
					}
				}
			}
			return file;
		}

	}

	/**
	 * 文件下载类
	 */

	static class HttpDownloader {
		private URL url = null;

		/**
		 * 单例方式访问，构造函数为private，只能内部访问
		 */
		private HttpDownloader() {
		}

		private static final HttpDownloader instance = new HttpDownloader();

		public static HttpDownloader getInstance() {
			return instance;

		}

		/**
		 * * 根据URL下载文件，前提是这个文件当中的内容是文本，函数的返回值就是文本当中的内容
		 * * 1.创建一个URL对象 * 2.通过URL对象，创建一个HttpURLConnection对象 * 3.得到InputStram *
		 * 4.从InputStream当中读取数据 *
		 */

		public String downStr(String urlStr) {
			// Joins lines without their line breaks. Any exception, including the close failing
			// when the connection never opened, is printed and swallowed, so the method returns
			// whatever was read, possibly "".
			StringBuffer sb = new StringBuffer();
			String line = null;
			BufferedReader buffer = null;
			try {
				// 创建一个URL对象
				url = new URL(urlStr);
				// 创建一个Http连接
				HttpURLConnection urlConn = (HttpURLConnection) url
						.openConnection();
				urlConn.setReadTimeout(5 * 1000);
				// 使用IO流读取数据
				buffer = new BufferedReader(new InputStreamReader(
						urlConn.getInputStream()));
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
		 * * 根据URL下载文件 * 1.创建一个URL对象 * 2.通过URL对象，创建一个HttpURLConnection对象 * 3.得到InputStram
		 * * 4.从InputStream当中读取数据 * 5.将读取到的数据写入SD卡 *
		 */
		public int downFile(String urlStr, String path, String fileName,
				int type) {
			// 返回值为-1代表下载失败，为0代表下载成功
			int ret = -1;
			InputStream inputStream = null;
			try {
				FileUtils fileUtils = new FileUtils();
				// Checks for fileName directly under the storage root rather than under path. An
				// existing target file is still truncated when FileOutputStream opens it for
				// writing.
				fileUtils.ifFileExistDel(fileName);
				inputStream = getInputStreamFromUrl(urlStr);
				File resultFile = fileUtils.write2SDFromInput(path, fileName,
						inputStream, type);
				// ret becomes 0 only when a file object comes back; every failure leaves -1 and
				// sends DOWNLOAD_FAILED if a handler is set.
				if (resultFile == null) {
					if (msgHandler != null) {
						msgHandler.sendEmptyMessage(DOWNLOAD_FAILED);
					}
				} else {
					ret = 0;
				}
			} catch (Exception e) {
				if (msgHandler != null) {
					msgHandler.sendEmptyMessage(DOWNLOAD_FAILED);
				}
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
			return ret;
		}

		/**
		 * * 根据URL得到输入流 *
		 * 
		 * @throws MalformedURLException
		 * @throws IOException
		 */
		public InputStream getInputStreamFromUrl(String urlStr)
				throws MalformedURLException, IOException {
			// 创建一个URL对象
			url = new URL(urlStr);
			// 创建一个Http连接
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			// The 5000 ms read timeout applies to each blocking read, not to the whole transfer;
			// the connect timeout keeps its default. The caller owns the returned stream and must
			// close it, which downFile does in its finally block.
			urlConn.setReadTimeout(5 * 1000);
			// 使用IO流读取数据
			InputStream inputStream = urlConn.getInputStream();
			return inputStream;
		}
	}

}
