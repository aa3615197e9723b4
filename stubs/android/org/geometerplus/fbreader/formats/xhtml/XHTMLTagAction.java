// Stand-in for the reading engine's XHTML tag handler base.
package org.geometerplus.fbreader.formats.xhtml;

import org.geometerplus.zlibrary.core.xml.ZLStringMap;

public abstract class XHTMLTagAction {
	protected abstract void doAtStart(XHTMLReader reader, ZLStringMap xmlattributes);

	protected abstract void doAtEnd(XHTMLReader reader);
}
