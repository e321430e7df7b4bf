/*
 * Matches a time against the same five-field rule as FixedTimeUtil, but turns each field into the
 * set of values it allows once and then only tests membership. The constructor splits the rule.
 * isThis builds or fetches the set for a field, reads the Calendar field with its offset and
 * checks the set. isOk requires all five fields. FixedTimeTask keeps one instance per rule string,
 * so each set is parsed once per rule.
 */
package com.lorleno.core.utils.timer;

import com.lorleno.core.utils.thread.AsyncTask;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 对规定时间的满足度工具，每段规则的解析结果会被缓存
 * 
 * 规则由空格分隔的五段组成，依次为 分，时，日，月，周
 * 
 * 每段可写为：* 表示任意；"3" 表示具体值；"3,7,9" 表示多个值；"3-8" 表示区间；"10-18/3" 表示区间内每间隔3
 * 
 * 周的取值中 0 为周日，1 为周一，以此类推
 * 
 */
public class FixedTimeUtil2 implements IFixedTimeUtil {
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
	/**
	 * Holds the value sets per field. The key joins the field text with every argument of isThis,
	 * so the same text in two fields is cached apart.
	 */
	private final Map<String, Set<Integer>> map = new ConcurrentHashMap<String, Set<Integer>>();

	public FixedTimeUtil2(String spec) {
		// * * * * * 分别表示 分，时，日，月，周
		parse(spec);
	}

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
		return isThis(month, time, Calendar.MONTH, 1, 12, true);
	}

	protected boolean isThis(String meStr, long time, int calendarKey,
			int calendarOffset, int max, boolean havMax) {
		if (meStr.equals(All)) {
			return true;
		}
		String key = meStr + "&" + calendarKey + "&" + calendarOffset + "&" + max + "&" + havMax;
		Set<Integer> list;
		// The lookup and the insert run under one lock, so each set is parsed and stored once. A
		// parse error such as NumberFormatException escapes before anything is stored, so a bad
		// field throws again on each check.
		synchronized (map) {
			list = map.get(key);
			if (null == list) {
				list = new HashSet<Integer>();
				parseOneself(list, meStr, calendarKey, max, havMax);
				map.put(key, list);
			}
		}
		final Calendar c = getCalendar(time);
		int me = c.get(calendarKey) + calendarOffset;
		return list.contains(me);
	}

	/**
	 * 解析规则为具体数字
	 * 
	 * @param set
	 * @param meStr
	 * @param calendarKey
	 * @param max
	 * @param havMax
	 */
	private void parseOneself(Set<Integer> set, String meStr, int calendarKey,
			int max, boolean havMax) {
		// Unlike FixedTimeUtil, a "*" inside a comma list reaches parseInt and throws
		// NumberFormatException. "*" is taken only as a whole field or as a step base.
		if (meStr.contains(Disperse)) {
			String[] ss = meStr.split(Disperse);
			for (String s : ss) {
				parseOneself(set, s, calendarKey, max, havMax);
			}
		} else if (meStr.contains(EverySpace)) {
			every(set, meStr, max, havMax);
		} else if (meStr.contains(To)) {
			to(set, meStr, max, 1, havMax);
		} else {
			final int x = Integer.parseInt(meStr);
			set.add(x);
		}
	}

	/**
	 * / 的解析的规则为具体数字
	 * 
	 * @param set
	 * @param meStr
	 * @param max
	 * @param havMax
	 */
	private void every(Set<Integer> set, String meStr, int max, boolean havMax) {
		String[] ss = meStr.split(EverySpace);
		int e = Integer.parseInt(ss[1]);
		if (e == 0) {
			throw new IllegalArgumentException("space不能为0");
		}
		// A step base that is neither "*" nor a range, such as "5/2", adds no values, so the field
		// never matches.
		String s = ss[0];
		if (s.equals(All)) {
			int start = havMax ? 1 : 0;
			int end = max;
			socpe(set, start, end, max, e, havMax);
		} else if (s.contains(To)) {
			to(set, s, max, e, havMax);
		}
	}

	/**
	 * 解析 - 的规则为具体数字
	 * 
	 * @param set
	 * @param s
	 * @param max
	 * @param space
	 * @param havMax
	 */
	private void to(Set<Integer> set, String s, int max, int space,
			boolean havMax) {
		String[] ss = s.split(To);
		int start = Integer.parseInt(ss[0]);
		int end = Integer.parseInt(ss[1]);
		socpe(set, start, end, max, space, havMax);
	}

	private void socpe(Set<Integer> set, int start, int end, int max,
			int space, boolean havMax) {
		end = end < start ? (end + max) : end;
		while (start <= end) {
			int i;
			if (havMax) {
				i = start > max ? start - max : start;
			} else {
				i = start >= max ? start - max : start;
			}
			set.add(i);
			start += space;
		}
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
		return isThis(week, time, Calendar.DAY_OF_WEEK, -1, 7, false);
	}

	public static void main(String[] args) {
		// Sample rule: even minutes, hours 10 and 14, even days from 20 to 30, months December
		// through September, and Monday to Wednesday.
		String test = "0-60/2 10-15/4 20-30/2 12-9 1,2,3";
		final FixedTimeUtil2 util = new FixedTimeUtil2(test);
		for (int i = 0; i < 1000; i++) {
			AsyncTask<Integer, Void> task = new AsyncTask<Integer, Void>() {

				@Override
				protected Void doInBackground(Integer... params) throws Throwable {
					synchronized (util) {
						long time = System.currentTimeMillis();
						final Integer offset = params[0];
						// Only isOk is shifted by offset minutes; the field results are for the
						// current time. Locking on util keeps each printed line together.
						System.out.print(offset + "\t\t is ok:" + util.isOk(time + offset * 60 * 1000));
						System.out.print("\t is minute:" + util.isThisMinute(time));
						System.out.print("\t is hour:" + util.isThisHour(time));
						System.out.print("\t is date:" + util.isThisDate(time));
						System.out.print("\t is month:" + util.isThisMonth(time));
						System.out.print("\t is week:" + util.isThisWeek(time));
						System.out.println();
					}
					return null;
				}

			};
			task.execute(i);
		}
	}

	@Override
	public boolean isOk(long time) {
		return isThisDate(time) && isThisHour(time) && isThisMinute(time)
				&& isThisMonth(time) && isThisWeek(time);
	}
}
