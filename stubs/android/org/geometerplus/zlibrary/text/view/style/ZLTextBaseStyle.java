// Stand-in for the reading engine's base text style (the page's font size).
package org.geometerplus.zlibrary.text.view.style;

import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;

public final class ZLTextBaseStyle {
	public final ZLIntegerRangeOption FontSizeOption = new ZLIntegerRangeOption(5, 100, 20);
}
