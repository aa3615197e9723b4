/*
 * Shelf-side book record: it adds a database id, title, encoding, language, cover URL, server book
 * id, local user id and location to the shop entity, and save() writes it through the
 * SQLiteBooksDatabase singleton. The cover getters and setters forward to the inherited cover
 * fields, so both pairs of names reach one stored value.
 */
package org.geometerplus.fbreader.library;

import android.graphics.drawable.Drawable;

import org.geometerplus.android.fbreader.library_yanshang.SQLiteBooksDatabase;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

/**
 * A book on the shelf: the shop fields of the entity Book plus what the shelf keeps in the
 * database. The id stays -1 until the book is first saved.
 */
public class Book extends com.soltazo.android.entity.Book {
	/**
	 * When this is not null, Library.removeBook also deletes its path from disk, besides the file
	 * URL.
	 */
	public ZLFile File;

	/**
	 * Any negative value makes save() insert, so setMyId(-1) would make the next save add a new
	 * row.
	 */
	private long myId = -1;
	private String myTitle;
	private String myEncoding;
	private String myLanguage;
	private boolean myIsSaved;
	/**
	 * These three start as empty strings, so their getters return "" rather than null until they
	 * are set.
	 */
	private String myCoverUrl = "";
	private String myServerBookId = "";
	private String myLocalUserId = "";
	private String myLocation;

	public Book() {
	}

	/**
	 * getId and getMyId both return myId.
	 */
	public long getId() {
		return myId;
	}

	public long getMyId() {
		return myId;
	}

	public void setMyId(long id) {
		myId = id;
	}

	public String getTitle() {
		return myTitle;
	}

	public void setTitle(String title) {
		myTitle = title;
	}

	public void setMyTitle(String title) {
		myTitle = title;
	}

	public String getEncoding() {
		return myEncoding;
	}

	public void setEncoding(String encoding) {
		myEncoding = encoding;
	}

	public void setMyEncoding(String encoding) {
		myEncoding = encoding;
	}

	public String getLanguage() {
		return myLanguage;
	}

	public void setLanguage(String language) {
		myLanguage = language;
	}

	public void setMyLanguage(String language) {
		myLanguage = language;
	}

	public void setMyIsSaved(boolean isSaved) {
		myIsSaved = isSaved;
	}

	// 封面: 服务器地址, 下载后的本地文件路径, 或内置书的 "yzdx"/"21sj"; 与 cover 是同一个值
	public String getBookCover() {
		return getCover();
	}

	public void setBookCover(String bookCover) {
		setCover(bookCover);
	}

	public Drawable getBookCoverData() {
		return getCoverData();
	}

	public void setBookCoverData(Drawable coverData) {
		setCoverData(coverData);
	}

	/**
	 * Kept in its own field, apart from the inherited cover that getBookCover reads.
	 */
	public String getCoverUrl() {
		return myCoverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		myCoverUrl = coverUrl;
	}

	public String getServerBookId() {
		return myServerBookId;
	}

	public void setServerBookId(String serverBookId) {
		myServerBookId = serverBookId;
	}

	public String getLocalUserId() {
		return myLocalUserId;
	}

	public void setLocalUserId(String localUserId) {
		myLocalUserId = localUserId;
	}

	public String getLcation() {
		return myLocation;
	}

	public void setLcation(String location) {
		myLocation = location;
	}

	/**
	 * 新书(id < 0)插入数据库并取得新id, 否则更新原记录
	 */
	public void save() {
		final SQLiteBooksDatabase database = SQLiteBooksDatabase.Instance();
		if (myId < 0) {
			// The id the database returns for the new row replaces -1, so a second save() of the
			// same object updates that row.
			myId = database.insertBook(this);
		} else {
			database.updateBook(this);
		}
		// Reached only if the insert or update call returns normally; an exception leaves the flag
		// as it was.
		myIsSaved = true;
	}
}
