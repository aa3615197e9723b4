// Stand-in for the reading engine's page widget interface.
package org.geometerplus.zlibrary.core.view;

public interface ZLViewWidget {
	// forgets the drawn page, so the next repaint lays it out anew
	void reset();

	// draws the page at the current position, font size and colours
	void repaint();
}
