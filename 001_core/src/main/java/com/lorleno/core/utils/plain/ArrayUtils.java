package com.lorleno.core.utils.plain;

public final class ArrayUtils {
	/**
	 * 判断一个数组是否为空
	 * @param array
	 * @return true 是空
	 */
	public static boolean isEmpty(Object[] array){
		// A null array counts as empty too, so callers need no separate null check.
		return array == null || array.length == 0;
	}
}
