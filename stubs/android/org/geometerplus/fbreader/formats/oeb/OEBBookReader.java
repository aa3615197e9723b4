// Stand-in for the reading engine's EPUB reader: container.xml, then the package file, then its pages in spine order.
package org.geometerplus.fbreader.formats.oeb;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geometerplus.fbreader.formats.xhtml.XHTMLReader;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class OEBBookReader {
	public static void readBook(ZLFile book, ZLTextModel model) throws IOException, XmlPullParserException {
		String opfPath = null;
		XmlPullParser parser = open(ZLFile.createFileByPath(book.getPath() + ":META-INF/container.xml"));
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && opfPath == null; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && "rootfile".equals(parser.getName())) {
				opfPath = parser.getAttributeValue(null, "full-path");
			}
		}
		if (opfPath == null) {
			throw new IOException("no package file in " + book.getPath());
		}
		String prefix = book.getPath() + ":" + opfPath.substring(0, opfPath.lastIndexOf('/') + 1);

		Map<String, String> items = new HashMap<String, String>();
		List<String> spine = new ArrayList<String>();
		parser = open(ZLFile.createFileByPath(book.getPath() + ":" + opfPath));
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			if ("item".equals(parser.getName())) {
				items.put(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "href"));
			} else if ("itemref".equals(parser.getName())) {
				spine.add(parser.getAttributeValue(null, "idref"));
			}
		}
		// Only spine pages are read here; FBReader's reader also builds the table of contents from
		// the book's NCX file.
		for (String id : spine) {
			String href = items.get(id);
			if (href != null) {
				model.startSection();
				new XHTMLReader(model).readFile(ZLFile.createFileByPath(prefix + href));
			}
		}
	}

	// the whole file is read first, so the stream is closed here
	private static XmlPullParser open(ZLFile file) throws IOException, XmlPullParserException {
		InputStream stream = file.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			for (int len; (len = stream.read(buffer)) != -1;) {
				bytes.write(buffer, 0, len);
			}
		} finally {
			stream.close();
		}
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new ByteArrayInputStream(bytes.toByteArray()), null);
		return parser;
	}
}
