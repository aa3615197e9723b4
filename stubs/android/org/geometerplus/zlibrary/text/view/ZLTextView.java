// Stand-in for the reading engine's text view: the open model, the current position and the page text shown from it.
package org.geometerplus.zlibrary.text.view;

import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.view.ZLViewWidget;
import org.geometerplus.zlibrary.text.model.ZLTextMark;
import org.geometerplus.zlibrary.text.model.ZLTextModel;

public final class ZLTextView {
	public static final class PagePosition {
		public final int Current;
		public final int Total;

		PagePosition(int current, int total) {
			Current = current;
			Total = total;
		}
	}

	private ZLTextModel myModel;
	private ZLTextWordCursor myStartCursor = new ZLTextWordCursor(0);
	private String myPageText;

	public ZLTextModel getModel() {
		return myModel;
	}

	public void setModel(ZLTextModel model) {
		myModel = model;
		myStartCursor = new ZLTextWordCursor(0);
		myPageText = null;
	}

	public ZLTextWordCursor getStartCursor() {
		return myStartCursor;
	}

	public void gotoPosition(ZLTextWordCursor position) {
		if (position == null || myModel == null) {
			return;
		}
		int index = Math.max(0, Math.min(position.getParagraphIndex(), myModel.getParagraphsNumber() - 1));
		myStartCursor = new ZLTextWordCursor(index);
		myPageText = null;
		ZLViewWidget widget = ZLApplication.Instance().getViewWidget();
		if (widget != null) {
			widget.repaint();
		}
	}

	public void gotoMark(ZLTextMark mark) {
		if (mark != null) {
			gotoPosition(new ZLTextWordCursor(mark.ParagraphIndex));
		}
	}

	public PagePosition pagePosition() {
		return new PagePosition(myStartCursor.getParagraphIndex() + 1, myModel == null ? 0 : myModel.getParagraphsNumber());
	}

	// marks every occurrence in the book (or in the current section); backward only tells the direction of a later jump, so the count does not depend on it
	public int search(String pattern, boolean ignoreCase, boolean wholeText, boolean backward, boolean thisSectionOnly) {
		if (myModel == null) {
			return 0;
		}
		int current = myStartCursor.getParagraphIndex();
		int count = thisSectionOnly
				? myModel.search(pattern, ignoreCase, wholeText, myModel.getSectionStart(current), myModel.getSectionEnd(current))
				: myModel.search(pattern, ignoreCase, wholeText, 0, myModel.getParagraphsNumber());
		myPageText = null;
		return count;
	}

	public void clearCaches() {
		myPageText = null;
	}

	// the page: the text from the current paragraph to the end of its section
	public String getPageText() {
		if (myPageText == null) {
			StringBuilder text = new StringBuilder();
			if (myModel != null && myModel.getParagraphsNumber() > 0) {
				int start = myStartCursor.getParagraphIndex();
				int end = myModel.getSectionEnd(start);
				for (int i = start; i < end; ++i) {
					if (text.length() > 0) {
						text.append('\n');
					}
					text.append(myModel.getParagraphText(i));
				}
			}
			myPageText = text.toString();
		}
		return myPageText;
	}
}
