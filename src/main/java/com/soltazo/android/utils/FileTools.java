package com.soltazo.android.utils;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 已购图书列表("BookList")所在目录的文件操作 */
public class FileTools {
	public String DirPath;

	public FileTools() {
		DirPath = Environment.getExternalStorageDirectory() + "/yanshangBookList/";
	}

	public FileTools(Context context) {
		this();
	}

	public boolean isFileExsit(String fileName) {
		return new File(DirPath + fileName).exists();
	}

	public void saveToSDCard(String fileName, String content) throws IOException {
		if (content == null) {
			throw new IOException("no content for " + fileName);
		}
		File dir = new File(DirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		OutputStream out = new FileOutputStream(new File(dir, fileName));
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	public String readByPath(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** 删除文件，目录连同其内容一起删除 */
	public void deleteFile(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					deleteFile(f);
				}
			}
		}
		file.delete();
	}

	/** 将输入流写入path文件 */
	public void Is2File(InputStream in, String path) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			copy(in, out);
		} finally {
			out.close();
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
