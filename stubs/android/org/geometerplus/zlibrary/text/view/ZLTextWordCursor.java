// Stand-in for the reading engine's text position: here a paragraph index in the text model.
package org.geometerplus.zlibrary.text.view;

public final class ZLTextWordCursor {
	private final int myParagraphIndex;

	public ZLTextWordCursor(int paragraphIndex) {
		myParagraphIndex = paragraphIndex;
	}

	public int getParagraphIndex() {
		return myParagraphIndex;
	}
}
