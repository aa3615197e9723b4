// Stand-in for the reading engine's file abstraction: a file on disk, an app asset, or an entry inside a zip archive ("book.epub:OEBPS/Text/a.xhtml").
package org.geometerplus.zlibrary.core.filesystem;

import android.app.ActivityThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class ZLFile {
	private final String myPath;
	private final ZLFile myArchive; // only for an archive entry
	private final String myEntryName;

	public static ZLFile createFileByPath(String path) {
		if (path == null) {
			return null;
		}
		int colon = path.indexOf(':');
		if (colon > 0) {
			return new ZLFile(createFileByPath(path.substring(0, colon)), normalize(path.substring(colon + 1)));
		}
		return new ZLFile(path);
	}

	private ZLFile(String path) {
		myPath = path;
		myArchive = null;
		myEntryName = null;
	}

	private ZLFile(ZLFile archive, String entryName) {
		myPath = archive.getPath() + ":" + entryName;
		myArchive = archive;
		myEntryName = entryName;
	}

	// resolves "." and ".." inside an archive entry name
	private static String normalize(String entryName) {
		List<String> parts = new ArrayList<String>();
		for (String part : entryName.split("/")) {
			if (part.length() == 0 || ".".equals(part)) {
				continue;
			}
			if ("..".equals(part)) {
				if (!parts.isEmpty()) {
					parts.remove(parts.size() - 1);
				}
			} else {
				parts.add(part);
			}
		}
		StringBuilder name = new StringBuilder();
		for (String part : parts) {
			if (name.length() > 0) {
				name.append('/');
			}
			name.append(part);
		}
		return name.toString();
	}

	public String getPath() {
		return myPath;
	}

	public boolean exists() {
		if (myArchive == null && myPath.startsWith("/")) {
			return new File(myPath).exists();
		}
		try {
			getInputStream().close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public InputStream getInputStream() throws IOException {
		if (myArchive == null) {
			if (myPath.startsWith("/")) {
				return new FileInputStream(myPath);
			}
			// a relative path names a file among the app's assets
			return ActivityThread.currentApplication().getAssets().open(myPath);
		}
		if (myArchive.myArchive == null && myArchive.myPath.startsWith("/")) {
			final ZipFile zip = new ZipFile(myArchive.myPath);
			ZipEntry entry = zip.getEntry(myEntryName);
			if (entry == null) {
				zip.close();
				throw new FileNotFoundException(myPath);
			}
			return new FilterInputStream(zip.getInputStream(entry)) {
				@Override
				public void close() throws IOException {
					super.close();
					zip.close();
				}
			};
		}
		// Only zip archives are read here; FBReader's file class also opens tar archives.
		ZipInputStream stream = new ZipInputStream(myArchive.getInputStream());
		for (ZipEntry entry = stream.getNextEntry(); entry != null; entry = stream.getNextEntry()) {
			if (myEntryName.equals(entry.getName())) {
				return stream;
			}
		}
		stream.close();
		throw new FileNotFoundException(myPath);
	}
}
