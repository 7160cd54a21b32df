// Stand-in for the agent's API (the host), so that the extension builds and runs here: only what it calls.
package com.wily.util;

public class StringUtils {

	/** Replaces every occurrence of target in text. */
	public static String replace(String text, String target, String replacement) {
		return text.replace(target, replacement);
	}
}
