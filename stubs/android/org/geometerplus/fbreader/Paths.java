// Stand-in for the reading engine's folder settings.
package org.geometerplus.fbreader;

import android.os.Environment;

import org.geometerplus.zlibrary.core.options.ZLStringOption;

public final class Paths {
	private static ZLStringOption ourFontsDirectoryOption;

	public static ZLStringOption FontsDirectoryOption() {
		if (ourFontsDirectoryOption == null) {
			// Kept in memory; FBReader persists this option.
			ourFontsDirectoryOption = new ZLStringOption(Environment.getExternalStorageDirectory() + "/Fonts");
		}
		return ourFontsDirectoryOption;
	}
}
