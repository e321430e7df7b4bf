/*
 * Exercises the timer task types by recording the time of each doInBackground run in a
 * synchronized list and checking counts and spacing. After the expected runs, each test sleeps
 * longer to show that no extra run slipped in. Repeating tasks are stopped with onCancelled,
 * either from inside a run or afterwards. The fixed-time tests build their rule from the current
 * clock so that it matches the present minute.
 */
package com.lorleno.core.utils.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class TimerTaskTest {

	/**
	 * Polls every 10 ms for up to about 3 s and returns without failing, leaving the count check
	 * to the caller.
	 */
	private static void waitFor(List<Long> runs, int count) throws InterruptedException {
		for (int i = 0; i < 300 && runs.size() < count; i++)
			Thread.sleep(10);
	}

	@Test
	public void delayRunsOnceAfterIt() throws Exception {
		final List<Long> runs = new Vector<Long>();
		long start = System.currentTimeMillis();
		new TimerTask<Void, Void>() {
			protected long delay() {
				return 300;
			}

			protected Void doInBackground(Void... params) {
				runs.add(System.currentTimeMillis());
				return null;
			}
		}.execute();
		waitFor(runs, 1);
		// The extra 300 ms would reveal a second run if the delay task repeated.
		Thread.sleep(300);
		assertEquals(1, runs.size());
		assertTrue(runs.get(0) - start >= 300);
	}

	@Test
	public void periodRepeatsUntilCancelled() throws Exception {
		final List<Long> runs = new Vector<Long>();
		new TimerTask<Void, Void>() {
			protected long period() {
				return 100;
			}

			protected Void doInBackground(Void... params) {
				runs.add(System.currentTimeMillis());
				// Cancelling from inside the third run must stop further runs; the 300 ms wait
				// afterwards spans three more 100 ms periods.
				if (runs.size() == 3)
					onCancelled();
				return null;
			}
		}.execute();
		waitFor(runs, 3);
		Thread.sleep(300);
		assertEquals(3, runs.size());
	}

	@Test
	public void fixedRateRunsEveryPeriodUntilCancelled() throws Exception {
		final List<Long> runs = new Vector<Long>();
		new TimerFixedRateTask<Void, Void>() {
			protected long period() {
				return 200;
			}

			protected Void doInBackground(Void... params) {
				runs.add(System.currentTimeMillis());
				if (runs.size() == 4)
					onCancelled();
				return null;
			}
		}.execute();
		waitFor(runs, 4);
		Thread.sleep(400);
		assertEquals(4, runs.size());
		// The average of the three gaps between the first and fourth runs should be near 200 ms;
		// 150 up to 300 ms allows for scheduling jitter.
		long each = (runs.get(3) - runs.get(0)) / 3;
		assertTrue("every " + each + " ms", each >= 150 && each < 300);
	}

	@Test
	public void fixedTimeFiresOnceInItsMinute() throws Exception {
		Calendar c = Calendar.getInstance();
		// at least one more 1 s scan must fall in the same minute after the first run
		if (c.get(Calendar.SECOND) >= 58) {
			Thread.sleep(61000 - c.get(Calendar.SECOND) * 1000 - c.get(Calendar.MILLISECOND));
			c = Calendar.getInstance();
		}
		// Matches the current minute and hour on any day, month and weekday.
		final String rule = c.get(Calendar.MINUTE) + " " + c.get(Calendar.HOUR_OF_DAY) + " * * *";
		final List<Long> runs = new Vector<Long>();
		FixedTimeTask<Void, Void> task = new FixedTimeTask<Void, Void>() {
			protected String[] handlerTimes() {
				// A second rule that does not match now sits beside the current one, so the task
				// must fire only for the rule that matches.
				return new String[] { "0 0 1 1 0", rule };
			}

			protected Void doInBackground(Void... params) {
				runs.add(System.currentTimeMillis());
				return null;
			}
		}.execute();
		// 2.2 s covers at least two scans within the same minute, so a single run shows the task
		// does not fire again in a minute it already fired in.
		Thread.sleep(2200);
		task.onCancelled();
		assertEquals(1, runs.size());
	}

	@Test
	public void fixedTimeFiresBesideATaskWithABadRule() throws Exception {
		final AtomicBoolean bothAdded = new AtomicBoolean();
		final List<Long> runs = new Vector<Long>();
		// the timer scans the task added last first; until the bad one is added too, the good
		// one gives no rule, so it cannot fire in a scan without the bad one
		FixedTimeTask<Void, Void> good = new FixedTimeTask<Void, Void>() {
			protected String[] handlerTimes() {
				return bothAdded.get() ? new String[] { "* * * * *" } : null;
			}

			protected Void doInBackground(Void... params) {
				runs.add(System.currentTimeMillis());
				return null;
			}
		}.execute();
		FixedTimeTask<Void, Void> bad = new FixedTimeTask<Void, Void>() {
			protected String[] handlerTimes() {
				return new String[] { "x * * * *" };
			}

			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute();
		bothAdded.set(true);
		try {
			waitFor(runs, 1);
			// The bad rule must not stop the scan from reaching the good task, which has to run
			// once within about 3 s.
			assertEquals(1, runs.size());
		} finally {
			// Both are cancelled in finally so that neither keeps firing into later tests.
			bad.onCancelled();
			good.onCancelled();
		}
	}
}
