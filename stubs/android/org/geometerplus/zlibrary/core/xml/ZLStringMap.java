// Stand-in for the reading engine's XML attribute map.
package org.geometerplus.zlibrary.core.xml;

import java.util.HashMap;
import java.util.Map;

public final class ZLStringMap {
	private final Map<String, String> myMap = new HashMap<String, String>();

	public void put(String key, String value) {
		myMap.put(key, value);
	}

	public String getValue(String key) {
		return myMap.get(key);
	}
}
