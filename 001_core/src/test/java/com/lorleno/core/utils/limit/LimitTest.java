/*
 * Exercises the two ILimit implementations by timing when tag calls return. Worker threads each
 * call tag once with a time-out and record either the time they got through or the exception they
 * hit, in a synchronized Vector that the test thread polls. CapacityLimit must release one waiter
 * per repayTag. Both limits must throw TimeoutException once a one-second time-out ends.
 * SpeedLimit must let only its limit through early.
 */
package com.lorleno.core.utils.limit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class LimitTest {

	/** Starts a daemon thread that tags once and records when it got the tag, or the failure. */
	private static void tagInThread(final ILimit limit, final int timeOut, final List<Object> results) {
		Thread t = new Thread() {
			public void run() {
				try {
					limit.tag(timeOut);
					results.add(System.currentTimeMillis());
				} catch (Throwable e) {
					results.add(e);
				}
			}
		};
		// Daemon, so a thread still blocked in tag when the test ends does not keep the JVM
		// running.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Polls every 5 ms, up to 300 times (about 1.5 s), and returns quietly if the count is not
	 * reached; the caller's assertions then report the shortfall.
	 */
	private static void waitFor(List<Object> results, int count) throws InterruptedException {
		for (int i = 0; i < 300 && results.size() < count; i++)
			Thread.sleep(5);
	}

	@Test
	public void capacityHandsEachRepaidTagToOneWaiterAtOnce() throws Exception {
		CapacityLimit limit = new CapacityLimit();
		limit.setLimit(1);
		limit.tag();
		List<Object> results = new Vector<Object>();
		tagInThread(limit, 5, results);
		Thread.sleep(37);
		tagInThread(limit, 5, results);
		Thread.sleep(100);
		// The single tag is held, so both waiters must still be blocked after 100 ms.
		assertEquals(0, results.size());
		// Each round repays one tag and expects exactly one more waiter to get through within 150
		// ms of the repayment. The extra 50 ms gives a second waiter time to slip through wrongly,
		// which would push the count above i.
		for (int i = 1; i <= 2; i++) {
			long repaid = System.currentTimeMillis();
			limit.repayTag();
			waitFor(results, i);
			Thread.sleep(50);
			assertEquals(i, results.size());
			long took = (Long) results.get(i - 1) - repaid;
			assertTrue("took " + took, took < 150);
		}
	}

	@Test
	public void capacityTimesOutInSeconds() throws Exception {
		CapacityLimit limit = new CapacityLimit();
		limit.setLimit(1);
		limit.tag();
		assertTimesOutAfterOneSecond(limit);
	}

	@Test
	public void speedTimesOutBeforeItsWindowEnds() throws Exception {
		SpeedLimit limit = new SpeedLimit();
		limit.setLimit(1);
		limit.setUnitTime(3);
		limit.tag();
		assertTimesOutAfterOneSecond(limit);
	}

	@Test
	public void speedThatResetsAFullWindowTimesOut() throws Exception {
		SpeedLimit limit = new SpeedLimit();
		// With a limit of 0 no tag can pass in any window, so tag(1) has to give up through the
		// time-out.
		limit.setLimit(0);
		assertTimesOutAfterOneSecond(limit);
	}

	private static void assertTimesOutAfterOneSecond(ILimit limit) throws Exception {
		long start = System.currentTimeMillis();
		try {
			limit.tag(1);
			fail("no time-out");
		} catch (TimeoutException expected) {
		}
		long took = System.currentTimeMillis() - start;
		// The window of 1000 ms up to 1500 ms shows the argument to tag is taken as seconds and
		// that the call does not run on much past it.
		assertTrue("took " + took, took >= 1000 && took < 1500);
	}

	@Test
	public void speedLetsLimitPassPerUnitTime() throws Exception {
		SpeedLimit limit = new SpeedLimit();
		limit.setLimit(2);
		List<Object> results = new Vector<Object>();
		long start = System.currentTimeMillis();
		for (int i = 0; i < 4; i++)
			tagInThread(limit, 5, results);
		waitFor(results, 4);
		int fast = 0;
		for (Object r : results) {
			long took = (Long) r - start;
			assertTrue("took " + took, took < 1500);
			// With a limit of 2 and the default unit time, exactly two of the four threads should
			// pass within 500 ms; the other two pass later, but before 1500 ms.
			if (took < 500)
				fast++;
		}
		assertEquals(2, fast);
	}
}
