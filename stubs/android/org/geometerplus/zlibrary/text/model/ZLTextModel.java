// Stand-in for the reading engine's text model: the book's paragraphs (grouped in sections, one per XHTML page) and its search marks.
package org.geometerplus.zlibrary.text.model;

import java.util.ArrayList;
import java.util.List;

public final class ZLTextModel {
	private static final int DISP_CONTEXT = 20;

	private final List<String> myParagraphs = new ArrayList<String>();
	private final List<Integer> mySectionStarts = new ArrayList<Integer>();
	private final List<ZLTextMark> myMarks = new ArrayList<ZLTextMark>();

	public void startSection() {
		if (mySectionStarts.isEmpty() || mySectionStarts.get(mySectionStarts.size() - 1) != myParagraphs.size()) {
			mySectionStarts.add(myParagraphs.size());
		}
	}

	public void addParagraph(String text) {
		if (mySectionStarts.isEmpty()) {
			mySectionStarts.add(0);
		}
		// Paragraphs are plain strings here; FBReader's model stores text, style controls and
		// images as paragraph entries.
		myParagraphs.add(text);
	}

	public int getParagraphsNumber() {
		return myParagraphs.size();
	}

	public String getParagraphText(int index) {
		return myParagraphs.get(index);
	}

	public int getSectionStart(int paragraphIndex) {
		int start = 0;
		for (int s : mySectionStarts) {
			if (s <= paragraphIndex) {
				start = s;
			}
		}
		return start;
	}

	public int getSectionEnd(int paragraphIndex) {
		for (int s : mySectionStarts) {
			if (s > paragraphIndex) {
				return s;
			}
		}
		return myParagraphs.size();
	}

	public List<ZLTextMark> getMarks() {
		return myMarks;
	}

	// marks every occurrence of text in paragraphs [from, to); the marks list is refilled in place
	public int search(String text, boolean ignoreCase, boolean wholeText, int from, int to) {
		myMarks.clear();
		if (text == null || text.length() == 0) {
			return 0;
		}
		final int len = text.length();
		for (int i = from; i < to; ++i) {
			String paragraph = myParagraphs.get(i);
			for (int pos = 0; pos + len <= paragraph.length(); ++pos) {
				if (!paragraph.regionMatches(ignoreCase, pos, text, 0, len)) {
					continue;
				}
				if (wholeText && ((pos > 0 && Character.isLetterOrDigit(paragraph.charAt(pos - 1)))
						|| (pos + len < paragraph.length() && Character.isLetterOrDigit(paragraph.charAt(pos + len))))) {
					continue;
				}
				String disp = paragraph.substring(Math.max(0, pos - DISP_CONTEXT),
						Math.min(paragraph.length(), pos + len + DISP_CONTEXT));
				myMarks.add(new ZLTextMark(i, pos, len, disp));
				pos += len - 1;
			}
		}
		return myMarks.size();
	}
}
