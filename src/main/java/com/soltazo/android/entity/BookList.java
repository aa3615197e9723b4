package com.soltazo.android.entity;

/** 已购图书列表中的一本书 */
public class BookList {
	private String bookinfoid;
	private String cover;
	private String bookname;
	private String author;
	private String btime;
	private String endbook;

	public BookList(String bookinfoid, String cover, String bookname, String author, String btime, String endbook) {
		this.bookinfoid = bookinfoid;
		this.cover = cover;
		this.bookname = bookname;
		this.author = author;
		this.btime = btime;
		this.endbook = endbook;
	}

	public String getBookinfoid() {
		return bookinfoid;
	}

	public String getCover() {
		return cover;
	}

	public String getBookname() {
		return bookname;
	}

	public String getAuthor() {
		return author;
	}

	public String getBtime() {
		return btime;
	}

	public String getEndbook() {
		return endbook;
	}
}
