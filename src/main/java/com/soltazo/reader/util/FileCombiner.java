package com.soltazo.reader.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 合并assets/fonts下分段存放的字体：名为"字体文件名.序号"(如 xx.ttf.1、xx.ttf.2)的各段按序号
 * 拼接为fontsDir下的"字体文件名"，该文件已存在时不再合并。
 */
public class FileCombiner {
	private static final String FONT_ASSETS_DIR = "fonts";

	public static void mergeFontFile(Context context, String fontsDir) {
		try {
			String[] names = context.getAssets().list(FONT_ASSETS_DIR);
			if (names == null) {
				return;
			}
			Map<String, TreeMap<Integer, String>> fonts = new HashMap<String, TreeMap<Integer, String>>();
			for (String name : names) {
				int dot = name.lastIndexOf('.');
				if (dot <= 0 || !name.substring(dot + 1).matches("\\d+")) {
					continue;
				}
				String font = name.substring(0, dot);
				if (!fonts.containsKey(font)) {
					fonts.put(font, new TreeMap<Integer, String>());
				}
				fonts.get(font).put(Integer.valueOf(name.substring(dot + 1)), name);
			}
			for (Map.Entry<String, TreeMap<Integer, String>> font : fonts.entrySet()) {
				File target = new File(fontsDir, font.getKey());
				if (target.exists()) {
					continue;
				}
				target.getParentFile().mkdirs();
				Log.v("xxx", "merge font " + target);
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buffer = new byte[8192];
					for (String part : font.getValue().values()) {
						InputStream in = context.getAssets().open(FONT_ASSETS_DIR + "/" + part);
						try {
							int len;
							while ((len = in.read(buffer)) != -1) {
								out.write(buffer, 0, len);
							}
						} finally {
							in.close();
						}
					}
				} finally {
					out.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
