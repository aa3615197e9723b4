// Stand-in for the reading engine's search mark: one occurrence of the searched text.
package org.geometerplus.zlibrary.text.model;

public final class ZLTextMark {
	public final int ParagraphIndex;
	public final int Offset;
	public final int Length;
	private final String myDispString;

	ZLTextMark(int paragraphIndex, int offset, int length, String dispString) {
		ParagraphIndex = paragraphIndex;
		Offset = offset;
		Length = length;
		myDispString = dispString;
	}

	// the text around the match
	public String getDispString() {
		return myDispString;
	}
}
