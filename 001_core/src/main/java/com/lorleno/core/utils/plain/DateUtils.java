/*
 * Formats epoch milliseconds with a new SimpleDateFormat per call, in the default time zone and
 * locale.
 */
package com.lorleno.core.utils.plain;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	/**
	 * 按格式把毫秒时间转为字符串
	 */
	public static String getDateString(long time, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}
}
