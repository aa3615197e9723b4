// Stand-in for the reading engine's format helpers: decodes HTML character references.
package org.geometerplus.fbreader.formats.util;

public final class MiscUtil {
	public static String decodeHtmlReference(String text) {
		StringBuilder result = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			int semicolon;
			if (text.charAt(i) == '&' && (semicolon = text.indexOf(';', i)) > i + 1) {
				String name = text.substring(i + 1, semicolon);
				String decoded = null;
				if ("amp".equals(name)) {
					decoded = "&";
				} else if ("lt".equals(name)) {
					decoded = "<";
				} else if ("gt".equals(name)) {
					decoded = ">";
				} else if ("quot".equals(name)) {
					decoded = "\"";
				} else if ("apos".equals(name)) {
					decoded = "'";
				} else if ("nbsp".equals(name)) {
					decoded = "\u00a0";
				} else if (name.startsWith("#")) {
					try {
						int code = name.startsWith("#x") || name.startsWith("#X")
								? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
						decoded = new String(Character.toChars(code));
					} catch (IllegalArgumentException e) {
					}
				}
				if (decoded != null) {
					result.append(decoded);
					i = semicolon + 1;
					continue;
				}
			}
			result.append(text.charAt(i++));
		}
		return result.toString();
	}
}
