// Stand-in for the reading engine's XHTML reader: hands each tag to its XHTMLTagAction and collects the body's paragraphs into the text model.
package org.geometerplus.fbreader.formats.xhtml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.xml.ZLStringMap;
import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XHTMLReader {
	private static final Map<String, XHTMLTagAction> ourTagActions = new HashMap<String, XHTMLTagAction>();

	static {
		ourTagActions.put("link", new XHTMLTagLinkAction());
		ourTagActions.put("body", new BodyAction());
		XHTMLTagAction paragraph = new ParagraphAction();
		for (String tag : new String[] { "p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "br", "tr", "blockquote", "pre", "dt", "dd" }) {
			ourTagActions.put(tag, paragraph);
		}
	}

	// the folder of the page being read, e.g. "book.epub:OEBPS/Text/"
	String myPathPrefix;
	private final ZLTextModel myModel;
	private final StringBuilder myParagraph = new StringBuilder();
	private boolean myInsideBody;

	public XHTMLReader(ZLTextModel model) {
		myModel = model;
	}

	public void readFile(ZLFile file) throws IOException, XmlPullParserException {
		String path = file.getPath();
		myPathPrefix = path.substring(0, Math.max(path.lastIndexOf('/'), path.lastIndexOf(':')) + 1);
		InputStream stream = file.getInputStream();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
			parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
			parser.setInput(stream, null);
			parser.defineEntityReplacementText("nbsp", "\u00a0");
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					XHTMLTagAction action = ourTagActions.get(parser.getName().toLowerCase());
					if (action != null) {
						ZLStringMap attributes = new ZLStringMap();
						for (int i = 0; i < parser.getAttributeCount(); ++i) {
							attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
						}
						action.doAtStart(this, attributes);
					}
				} else if (event == XmlPullParser.END_TAG) {
					XHTMLTagAction action = ourTagActions.get(parser.getName().toLowerCase());
					if (action != null) {
						action.doAtEnd(this);
					}
				} else if (event == XmlPullParser.TEXT && myInsideBody) {
					// Text goes in unstyled here; FBReader's reader also records styles, images
					// and hyperlinks in the model.
					myParagraph.append(parser.getText());
				}
			}
		} finally {
			stream.close();
		}
		endParagraph();
	}

	void endParagraph() {
		String text = myParagraph.toString().replaceAll("\\s+", " ").trim();
		myParagraph.setLength(0);
		if (text.replace('\u00a0', ' ').trim().length() > 0) {
			myModel.addParagraph(text);
		}
	}

	private static final class BodyAction extends XHTMLTagAction {
		@Override
		protected void doAtStart(XHTMLReader reader, ZLStringMap xmlattributes) {
			reader.myInsideBody = true;
		}

		@Override
		protected void doAtEnd(XHTMLReader reader) {
			reader.endParagraph();
			reader.myInsideBody = false;
		}
	}

	private static final class ParagraphAction extends XHTMLTagAction {
		@Override
		protected void doAtStart(XHTMLReader reader, ZLStringMap xmlattributes) {
			reader.endParagraph();
		}

		@Override
		protected void doAtEnd(XHTMLReader reader) {
			reader.endParagraph();
		}
	}
}
