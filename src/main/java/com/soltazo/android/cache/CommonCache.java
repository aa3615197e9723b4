package com.soltazo.android.cache;

import com.soltazo.android.entity.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.android.fbreader.library_yanshang.SQLiteBooksDatabase;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

/**
 * 应用共享状态及书架查询
 */
public class CommonCache {

	public static UserInfo curUserInfo = new UserInfo();

	/**
	 * 书架上显示的图书
	 */
	public static List<Book> allBooks = new ArrayList<Book>();

	/**
	 * 编辑时选中的图书
	 */
	public static List<Book> selectBooks = new ArrayList<Book>();

	/**
	 * 待入库图书的字段
	 */
	public static Book toBeDoneBook = new Book();

	public static Book choosedBook = new Book();

	public static Book curDownloadBook = new Book();

	public static boolean isDownloadRunning = false;

	/**
	 * 打开的书是否全本
	 */
	public static boolean isEndBook = false;

	/**
	 * 书架是否从分类界面打开
	 */
	public static boolean isCated = false;

	/**
	 * 登录后返回的界面
	 */
	public static int returnType = 0;

	public static String bookStoreUrl = null;

	public static String bookDetailUrl = null;

	public static String bookStoreTab = "";

	public static String SESSIONID = "";

	/**
	 * 书架上图书的分类
	 */
	public static List<String> bookTypes = new ArrayList<String>();

	/**
	 * 本地用户 "0" 及登录用户的图书, 按加入顺序; 同时刷新 bookTypes
	 */
	public static List<Book> loadBooks() {
		String userId = curUserInfo.getIsLogin() ? curUserInfo.getUserId() : "0";
		List<Book> books = SQLiteBooksDatabase.Instance().loadBooks(userId);
		List<String> types = new ArrayList<String>();
		for (Book book : books) {
			if (!"".equals(book.getType()) && !types.contains(book.getType())) {
				types.add(book.getType());
			}
		}
		bookTypes = types;
		return books;
	}

	public static List<Book> SearchByBookName(String name) {
		List<Book> books = new ArrayList<Book>();
		for (Book book : loadBooks()) {
			if (book.getBookname().contains(name)) {
				books.add(book);
			}
		}
		return books;
	}

	/**
	 * 书架上同名的书(下载全本时更新该记录), 没有则返回传入的书
	 */
	public static Book SearchByBookName(Book book) {
		for (Book shelfBook : loadBooks()) {
			if (book.getBookname().equals(shelfBook.getBookname())) {
				return shelfBook;
			}
		}
		return book;
	}

	public static List<Book> SearchByBookType(String type) {
		if ("".equals(type) || "全部".equals(type)) {
			return loadBooks();
		}
		List<Book> books = new ArrayList<Book>();
		for (Book book : loadBooks()) {
			if (type.equals(book.getType())) {
				books.add(book);
			}
		}
		return books;
	}

	public static Book searchById(String serverBookId) {
		for (Book book : loadBooks()) {
			if (serverBookId.equals(book.getServerBookId())) {
				return book;
			}
		}
		return null;
	}

	/**
	 * 以 toBeDoneBook 的字段为该文件新建一本书并保存
	 */
	public static Book createBookForFile(ZLFile file) {
		Book book = new Book();
		book.File = file;
		book.setInstalltype(toBeDoneBook.getInstalltype());
		book.setFileUrl(toBeDoneBook.getFileUrl());
		book.setCoverData(toBeDoneBook.getCoverData());
		book.setMaxCoverData(toBeDoneBook.getMaxCoverData());
		book.setTotalProgress(toBeDoneBook.getTotalProgress());
		book.setProgress(toBeDoneBook.getProgress());
		book.setCover(toBeDoneBook.getCover());
		book.setMaxcover(toBeDoneBook.getMaxcover());
		book.setBookname(toBeDoneBook.getBookname());
		book.setAuthor(toBeDoneBook.getAuthor());
		book.setIsbn(toBeDoneBook.getIsbn());
		book.setPrice(toBeDoneBook.getPrice());
		book.setAboutbook(toBeDoneBook.getAboutbook());
		book.setDirectory(toBeDoneBook.getDirectory());
		book.setEndbook(toBeDoneBook.getEndbook());
		book.setPartbook(toBeDoneBook.getPartbook());
		book.setType(toBeDoneBook.getType());
		book.setMyTitle(toBeDoneBook.getTitle());
		book.setMyEncoding(toBeDoneBook.getEncoding());
		book.setMyLanguage(toBeDoneBook.getLanguage());
		book.setCoverUrl(toBeDoneBook.getCoverUrl());
		book.setServerBookId(toBeDoneBook.getServerBookId());
		book.setLocalUserId(toBeDoneBook.getLocalUserId());
		book.setLcation(toBeDoneBook.getLcation());
		book.save();
		return book;
	}

	public static String getUidUrlStr() {
		return "uid=" + curUserInfo.getUserId();
	}
}
