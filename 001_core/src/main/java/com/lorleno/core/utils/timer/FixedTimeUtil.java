/*
 * Matches a time against a five-field rule (minute, hour, day of month, month, weekday) and reads
 * the rule text again on each check. Each isThisX call reads one Calendar field, shifts it into
 * the rule's numbering and passes it to isThis. isThis tries a comma list, then a step, then a
 * range, then a single number. isOk needs all five fields to match.
 */
package com.lorleno.core.utils.timer;

import com.lorleno.core.utils.thread.AsyncTask;

import java.util.Calendar;

/**
 * 对规定时间的满足度工具
 * 
 * 规则由空格分隔的五段组成，依次为 分，时，日，月，周
 * 
 * 每段可写为：* 表示任意；"3" 表示具体值；"3,7,9" 表示多个值；"3-8" 表示区间；"10-18/3" 表示区间内每间隔3
 * 
 * 周的取值中 0 为周日，1 为周一，以此类推
 * 
 */
public class FixedTimeUtil implements IFixedTimeUtil {

	private static final String Space = " ";
	private static final String All = "*";
	private static final String Disperse = ",";
	private static final String To = "-";
	private static final String EverySpace = "/";

	private String minute;

	private String hour;

	private String date;

	private String month;

	private String week;

	public FixedTimeUtil(String spec) {
		// * * * * * 分别表示 分，时，日，月，周
		parse(spec);
	}

	/**
	 * Each field ends at the next space, and extra spaces are trimmed. With fewer than five
	 * fields, indexOf returns -1 and substring throws. All text after the fourth field becomes
	 * week.
	 */
	private void parse(String spec) {
		String x = spec.trim();

		int index = x.indexOf(Space);
		minute = x.substring(0, index);
		x = x.substring(index).trim();

		index = x.indexOf(Space);
		hour = x.substring(0, index);
		x = x.substring(index).trim();

		index = x.indexOf(Space);
		date = x.substring(0, index);
		x = x.substring(index).trim();

		index = x.indexOf(Space);
		month = x.substring(0, index);
		x = x.substring(index).trim();

		week = x;
	}

	@Override
	public boolean isThisMonth(long time) {
		// Calendar.MONTH counts from 0, so the offset 1 makes January 1.
		return isThis(month, time, Calendar.MONTH, 1, 12, true);
	}

	protected boolean isThis(String meStr, long time, int calendarKey,
			int calendarOffset, int max, boolean havMax) {
		if (meStr.equals(All)) {
			return true;
		}
		final Calendar c = getCalendar(time);
		int me = c.get(calendarKey) + calendarOffset;
		// Commas are split first, so each item may be a range or a step. '/' is tested before '-',
		// so "10-18/3" is read as a stepped range.
		if (meStr.contains(Disperse)) {
			String[] ss = meStr.split(Disperse);
			for (String s : ss) {
				if (isThis(s, time, calendarKey, calendarOffset, max, havMax)) {
					return true;
				}
			}
			return false;
		} else if (meStr.contains(EverySpace)) {
			return every(meStr, max, havMax, me);
		} else if (meStr.contains(To)) {
			return to(meStr, me, max, 1, havMax);
		} else {
			final int x = Integer.parseInt(meStr);
			return x == me;
		}
	}

	private boolean every(String meStr, int max, boolean havMax, int me) {
		String[] ss = meStr.split(EverySpace);
		int e = Integer.parseInt(ss[1]);
		if (e == 0) {
			throw new IllegalArgumentException("space不能为0");
		}
		String s = ss[0];
		if (s.equals(All)) {
			int start = havMax ? 1 : 0;
			int end = max;
			return socpe(me, start, end, max, e, havMax);
		} else if (meStr.contains(To)) {
			return to(s, me, max, e, havMax);
		} else {
			// A base that is neither "*" nor contains '-', such as "5/2", matches nothing.
			return false;
		}
	}

	private boolean to(String meStr, int me, int max, int space, boolean havMax) {
		String[] ss = meStr.split(To);
		int start = Integer.parseInt(ss[0]);
		int end = Integer.parseInt(ss[1]);
		return socpe(me, start, end, max, space, havMax);
	}

	private boolean socpe(int me, int start, int end, int max, int space,
			boolean havMax) {
		// An end below the start wraps past max. Minutes "50-10" runs from 50 to 70, and 60 to 70
		// map to 0 to 10. Day and month wrap only above max, so month "11-2" gives 11, 12, 1, 2.
		end = end < start ? (end + max) : end;
		while (start <= end) {
			int i;
			if (havMax) {
				i = start > max ? start - max : start;
			} else {
				i = start >= max ? start - max : start;
			}

			if (me == i) {
				return true;
			}
			start += space;
		}
		return false;
	}

	private Calendar getCalendar(long time) {
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c;
	}

	@Override
	public boolean isThisDate(long time) {
		return isThis(date, time, Calendar.DAY_OF_MONTH, 0, 31, true);
	}

	@Override
	public boolean isThisHour(long time) {
		return isThis(hour, time, Calendar.HOUR_OF_DAY, 0, 24, false);
	}

	@Override
	public boolean isThisMinute(long time) {
		return isThis(minute, time, Calendar.MINUTE, 0, 60, false);
	}

	@Override
	public boolean isThisWeek(long time) {
		// Calendar.DAY_OF_WEEK is 1 on Sunday, so the offset -1 makes Sunday 0.
		return isThis(week, time, Calendar.DAY_OF_WEEK, -1, 7, false);
	}

	public static void main(String[] args) {
		String test = "23-60/2 13-15/1 * * *";
		final FixedTimeUtil util = new FixedTimeUtil(test);
		for (int i = 0; i < 100; i++) {
			AsyncTask<Void, Void> task = new AsyncTask<Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) throws Throwable {
					final long time = System.currentTimeMillis();
					System.out.println("is minute:" + util.isThisMinute(time));
					System.out.println("is hour:" + util.isThisHour(time));
					System.out.println("is date:" + util.isThisDate(time));
					System.out.println("is month:" + util.isThisMonth(time));
					System.out.println("is week:" + util.isThisWeek(time));
					System.out.println("is ok:" + util.isOk(time));
					return null;
				}

			};
			task.execute();
		}
	}

	@Override
	public boolean isOk(long time) {
		return isThisDate(time) && isThisHour(time) && isThisMinute(time)
				&& isThisMonth(time) && isThisWeek(time);
	}

}
