/*
 * Carries one book's catalog text (name, author, ISBN, price, description and related fields), its
 * cover and maxcover strings alongside loaded Drawables, a progress pair and an install type. It
 * only stores values: each getter returns its field and each setter overwrites it, with no
 * validation or cross-field logic, so the code that fills it decides what each field means.
 */
package com.soltazo.android.entity;

import android.graphics.drawable.Drawable;

public class Book {
	public int getInstalltype() {
		return installtype;
	}

	public void setInstalltype(int installtype) {
		this.installtype = installtype;
	}

	/**
	 * Defaults to 0 until set; the class places no constraint on its values.
	 */
	private int installtype;
	
	/**
	 * Starts as an empty string, like every String field here, so getters return "" rather than
	 * null until a setter runs; setters can still store null.
	 */
	private String fileUrl = "";
	
	/**
	 * The loaded images kept beside the cover and maxcover strings; both start null, unlike the
	 * strings.
	 */
	private Drawable coverData;
	
	private Drawable maxCoverData;
	
	/**
	 * Both counters default to 0 and are set independently; nothing keeps progress within
	 * totalProgress, so a ratio computed from them must guard against a zero total.
	 */
	private int totalProgress;
	
	private int progress;
	
	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public Drawable getCoverData() {
		return coverData;
	}

	public void setCoverData(Drawable coverData) {
		this.coverData = coverData;
	}

	public Drawable getMaxCoverData() {
		return maxCoverData;
	}

	public void setMaxCoverData(Drawable maxCoverData) {
		this.maxCoverData = maxCoverData;
	}

	public int getTotalProgress() {
		return totalProgress;
	}

	public void setTotalProgress(int totalProgress) {
		this.totalProgress = totalProgress;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	private String cover = "";

	private String maxcover = "";

	private String bookname = "";

	private String author = "";

	private String isbn = "";

	private String price = "";

	private String aboutbook = "";

	private String directory = "";

	private String endbook = "";

	private String partbook = "";
	
	private String type = "";
	
	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getMaxcover() {
		return maxcover;
	}

	public void setMaxcover(String maxcover) {
		this.maxcover = maxcover;
	}

	public String getBookname() {
		return bookname;
	}

	public void setBookname(String bookname) {
		this.bookname = bookname;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getAboutbook() {
		return aboutbook;
	}

	public void setAboutbook(String aboutbook) {
		this.aboutbook = aboutbook;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getEndbook() {
		return endbook;
	}

	public void setEndbook(String endbook) {
		this.endbook = endbook;
	}

	public String getPartbook() {
		return partbook;
	}

	public void setPartbook(String partbook) {
		this.partbook = partbook;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
