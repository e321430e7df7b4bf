/*
 * Checks that FixedTimeUtil and FixedTimeUtil2 agree on five-field time rules (minute, hour, day
 * of month, month, day of week), and that both give the expected answers for steps, ranges, lists
 * and ranges that wrap. Each case builds a local time in 2024 and asserts the two engines match
 * before the result is checked. A step of 0 must be refused by an exception.
 */
package com.lorleno.core.utils.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;

import org.junit.Test;

public class FixedTimeUtilTest {

	/** Both rule engines must agree; the time is in the default zone, 2024-03-05 is a Tuesday. */
	private static boolean ok(String rule, int month, int date, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.clear();
		// Calendar months are zero-based, hence month - 1; after clear, seconds and milliseconds
		// stay 0.
		c.set(2024, month - 1, date, hour, minute);
		long t = c.getTimeInMillis();
		boolean one = new FixedTimeUtil(rule).isOk(t);
		assertEquals(rule, one, new FixedTimeUtil2(rule).isOk(t));
		return one;
	}

	@Test
	public void stepsHonourN() {
		assertTrue(ok("*/5 * * * *", 3, 5, 13, 25));
		assertFalse(ok("*/5 * * * *", 3, 5, 13, 24));
		assertTrue(ok("* */6 * * *", 3, 5, 18, 0));
		assertFalse(ok("* */6 * * *", 3, 5, 13, 0));
		assertTrue(ok("* * */10 * *", 3, 11, 0, 0));
		assertFalse(ok("* * */10 * *", 3, 5, 0, 0));
		// A range with a step gives 20, 25 and 30, so 25 matches and 24 does not.
		assertTrue(ok("20-30/5 13 * * *", 3, 5, 13, 25));
		assertFalse(ok("20-30/5 13 * * *", 3, 5, 13, 24));
	}

	@Test
	public void rangesListsAndWrap() {
		// 22-2 wraps past midnight to cover 22, 23, 0, 1 and 2, so 13 falls outside.
		assertTrue(ok("25 22-2 * * *", 3, 5, 1, 25));
		assertFalse(ok("25 22-2 * * *", 3, 5, 13, 25));
		assertTrue(ok("0,25,50 13 5 3 1,2", 3, 5, 13, 25));
		assertFalse(ok("0,25,50 13 5 3 1,2", 3, 5, 13, 26));
		// The 6th is one weekday past the list 1,2, so only the weekday field rejects it.
		assertFalse(ok("0,25,50 13 * 3 1,2", 3, 6, 13, 25));
		assertTrue(ok("* * * 1-3 *", 3, 6, 13, 25));
		assertFalse(ok("* * * 4-12 *", 3, 6, 13, 25));
		// a week range wraps past Saturday to Sunday (0): 2024-03-09 is a Saturday
		assertTrue(ok("0 12 * * 6-1", 3, 9, 12, 0));
		assertTrue(ok("0 12 * * 6-1", 3, 10, 12, 0));
		assertTrue(ok("0 12 * * 6-1", 3, 11, 12, 0));
		assertFalse(ok("0 12 * * 6-1", 3, 12, 12, 0));
	}

	/**
	 * The 2 s time-out also fails the test if a step of 0 makes isOk never return.
	 */
	@Test(timeout = 2000)
	public void stepZeroIsRefused() {
		for (IFixedTimeUtil util : new IFixedTimeUtil[] { new FixedTimeUtil("*/0 * * * *"),
				new FixedTimeUtil2("*/0 * * * *") }) {
			try {
				util.isOk(System.currentTimeMillis());
				fail(util.getClass().getSimpleName());
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
