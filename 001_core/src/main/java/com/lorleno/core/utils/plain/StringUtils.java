/*
 * Null and empty checks for strings, with optional trimming.
 */
package com.lorleno.core.utils.plain;

public class StringUtils {

	/**
	 * 字符串是否为空, null或长度为0; trim为true时只含空白也算空
	 */
	public static boolean isEmpty(String s, boolean trim) {
		if (null == s)
			return true;
		// With trim, "  " counts as empty; without trim it does not.
		return (trim ? s.trim() : s).length() == 0;
	}

	public static boolean isNotEmpty(String s, boolean trim) {
		return !isEmpty(s, trim);
	}
}
