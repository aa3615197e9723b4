/*
 * Singleton that takes a book off the shelf: removeBook deletes its database row by id and, when
 * the mode has the disk bit, its files too.
 */
package org.geometerplus.fbreader.library;

import java.io.File;

import org.geometerplus.android.fbreader.library_yanshang.SQLiteBooksDatabase;

public final class Library {
	/**
	 * Bit flags: REMOVE_FROM_LIBRARY_AND_DISK is 0x01 | 0x02 = 0x03, so both 0x02 and 0x03 pass
	 * the disk test in removeBook.
	 */
	public static final int REMOVE_DONT_REMOVE = 0x00;
	public static final int REMOVE_FROM_LIBRARY = 0x01;
	public static final int REMOVE_FROM_DISK = 0x02;
	public static final int REMOVE_FROM_LIBRARY_AND_DISK = REMOVE_FROM_LIBRARY | REMOVE_FROM_DISK;

	private static Library ourInstance;

	/**
	 * Created lazily on the first call, with no locking.
	 */
	public static Library Instance() {
		if (ourInstance == null) {
			ourInstance = new Library();
		}
		return ourInstance;
	}

	private Library() {
	}

	/**
	 * 书总是从书架(数据库)移除; removeMode 含 REMOVE_FROM_DISK 时同时删除图书文件
	 */
	public void removeBook(Book book, int removeMode) {
		SQLiteBooksDatabase.Instance().deleteBook(book.getId());
		if ((removeMode & REMOVE_FROM_DISK) != 0) {
			// Both the file URL and the ZLFile path are deleted. File.delete returns false on
			// failure, and that result is not checked.
			new File(book.getFileUrl()).delete();
			if (book.File != null) {
				new File(book.File.getPath()).delete();
			}
		}
	}
}
