package org.geometerplus.android.fbreader.library_yanshang;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

/**
 * 书架数据库: 一张表 Books 保存书架上每本书的字段(封面图片不存, 由封面路径取得)
 */
public final class SQLiteBooksDatabase {
	private static SQLiteBooksDatabase ourInstance;

	public static SQLiteBooksDatabase Instance() {
		return ourInstance;
	}

	private final SQLiteDatabase myDatabase;

	public SQLiteBooksDatabase(Context context, String name) {
		myDatabase = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
		myDatabase.execSQL("CREATE TABLE IF NOT EXISTS Books ("
				+ "book_id INTEGER PRIMARY KEY AUTOINCREMENT, file_path TEXT, title TEXT,"
				+ " encoding TEXT, language TEXT, location TEXT, installtype INTEGER,"
				+ " file_url TEXT, progress INTEGER, total_progress INTEGER, cover TEXT,"
				+ " maxcover TEXT, cover_url TEXT, bookname TEXT, author TEXT, isbn TEXT,"
				+ " price TEXT, aboutbook TEXT, directory TEXT, endbook TEXT, partbook TEXT,"
				+ " type TEXT, server_book_id TEXT, local_user_id TEXT)");
		ourInstance = this;
	}

	public long insertBook(Book book) {
		return myDatabase.insert("Books", null, values(book));
	}

	public void updateBook(Book book) {
		myDatabase.update("Books", values(book), "book_id = ?",
				new String[] { String.valueOf(book.getId()) });
	}

	public void deleteBook(long bookId) {
		myDatabase.delete("Books", "book_id = ?", new String[] { String.valueOf(bookId) });
	}

	/**
	 * 本地用户 "0" 和 userId 的书, 按加入的先后
	 */
	public List<Book> loadBooks(String userId) {
		final List<Book> books = new ArrayList<Book>();
		final Cursor cursor = myDatabase.query("Books", null,
				"local_user_id = ? OR local_user_id = ?", new String[] { "0", userId },
				null, null, "book_id");
		try {
			while (cursor.moveToNext()) {
				final Book book = new Book();
				book.setMyId(cursor.getLong(cursor.getColumnIndexOrThrow("book_id")));
				final String path = string(cursor, "file_path");
				if (path != null && !"".equals(path)) {
					book.File = ZLFile.createFileByPath(path);
				}
				book.setMyTitle(string(cursor, "title"));
				book.setMyEncoding(string(cursor, "encoding"));
				book.setMyLanguage(string(cursor, "language"));
				book.setLcation(string(cursor, "location"));
				book.setInstalltype(cursor.getInt(cursor.getColumnIndexOrThrow("installtype")));
				book.setFileUrl(string(cursor, "file_url"));
				book.setProgress(cursor.getInt(cursor.getColumnIndexOrThrow("progress")));
				book.setTotalProgress(cursor.getInt(cursor.getColumnIndexOrThrow("total_progress")));
				book.setCover(string(cursor, "cover"));
				book.setMaxcover(string(cursor, "maxcover"));
				book.setCoverUrl(string(cursor, "cover_url"));
				book.setBookname(string(cursor, "bookname"));
				book.setAuthor(string(cursor, "author"));
				book.setIsbn(string(cursor, "isbn"));
				book.setPrice(string(cursor, "price"));
				book.setAboutbook(string(cursor, "aboutbook"));
				book.setDirectory(string(cursor, "directory"));
				book.setEndbook(string(cursor, "endbook"));
				book.setPartbook(string(cursor, "partbook"));
				book.setType(string(cursor, "type"));
				book.setServerBookId(string(cursor, "server_book_id"));
				book.setLocalUserId(string(cursor, "local_user_id"));
				book.setMyIsSaved(true);
				books.add(book);
			}
		} finally {
			cursor.close();
		}
		return books;
	}

	private static String string(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}

	private static ContentValues values(Book book) {
		final ContentValues values = new ContentValues();
		values.put("file_path", book.File != null ? book.File.getPath() : null);
		values.put("title", book.getTitle());
		values.put("encoding", book.getEncoding());
		values.put("language", book.getLanguage());
		values.put("location", book.getLcation());
		values.put("installtype", book.getInstalltype());
		values.put("file_url", book.getFileUrl());
		values.put("progress", book.getProgress());
		values.put("total_progress", book.getTotalProgress());
		values.put("cover", book.getCover());
		values.put("maxcover", book.getMaxcover());
		values.put("cover_url", book.getCoverUrl());
		values.put("bookname", book.getBookname());
		values.put("author", book.getAuthor());
		values.put("isbn", book.getIsbn());
		values.put("price", book.getPrice());
		values.put("aboutbook", book.getAboutbook());
		values.put("directory", book.getDirectory());
		values.put("endbook", book.getEndbook());
		values.put("partbook", book.getPartbook());
		values.put("type", book.getType());
		values.put("server_book_id", book.getServerBookId());
		values.put("local_user_id", book.getLocalUserId());
		return values;
	}
}
