package com.lorleno.core.utils.timer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 固定间隔的定时器
 * 
 */
final class FixedRateTimer extends Thread {
	/**
	 * One shared daemon timer, started at class load; it scans every 10 s, or sooner when add
	 * wakes it or a task is due.
	 */
	private static final FixedRateTimer timer;
	private static final Object lock = new Object();
	private static final long Timeout = 10000;
	private List<TimerFixedRateTask<?, ?>> list = Collections.synchronizedList(new ArrayList<TimerFixedRateTask<?, ?>>());
	private long timeout = Timeout;
	static {
		timer = new FixedRateTimer();
		timer.setDaemon(true);
		timer.start();
	}

	private FixedRateTimer() {
	}

	public static FixedRateTimer instance() {
		return timer;
	}

	public static FixedRateTimer instance(long period) {
		FixedRateTimer b = new FixedRateTimer();
		b.timeout = period;
		return b;
	}

	@Override
	public void run() {
		// The first scan comes at once, so a task added while this thread starts is not missed.
		long wait = 1;
		while (true) {
			try {
				synchronized (FixedRateTimer.lock) {
					try {
						FixedRateTimer.lock.wait(wait);
					} catch (InterruptedException e) {
					}
					wait = timeout;
					// Walks backwards so that list.remove(i) for a one-shot task doesn't shift
					// entries not yet visited.
					for (int i = list.size() - 1; i >= 0; i--) {
						TimerTask<?, ?> t = list.get(i);
						long currentTimeMillis = System.currentTimeMillis();
						// Zero means the task has not been seen yet, so its first run comes one
						// period after the first scan, not at once.
						if (0 == t.lastRunTime) {
							t.lastRunTime = currentTimeMillis;
						}
						if (currentTimeMillis >= t.lastRunTime + t.period()) {
							t.executeNow();
							// A period of 0 or less runs once and is then dropped.
							if (t.period() > 0) {
								setNextTime(t, currentTimeMillis);
							} else {
								list.remove(i);
							}
						}
						// The next scan comes when the earliest task is due, if that is before timeout.
						if (t.period() > 0) {
							wait = Math.max(1, Math.min(wait, t.lastRunTime + t.period() - currentTimeMillis));
						}
					}
				}
			} catch (Throwable e) {
				// An exception ends only this scan; scanning goes on with the next one.
				e.printStackTrace();
			}
		}
	}

	private void setNextTime(TimerTask<?, ?> t, long currentTimeMillis) {
		// Only called with period > 0, because a period of 0 would make the loop never end. Missed
		// periods are skipped, not replayed: last 1000, period 300, now 1950 gives 1900, so the
		// next run is due at 2200.
		t.runCount+=1;
		long lastRun = t.lastRunTime + t.period();
		while (lastRun + t.period() <= currentTimeMillis) {
			lastRun += t.period();
		}
		t.lastRunTime = lastRun;
	}

	public FixedRateTimer add(TimerFixedRateTask<?, ?> task) {
		list.add(task);
		synchronized (lock) {
			lock.notify();
		}
		return this;
	}

	public FixedRateTimer remove(TimerFixedRateTask<?, ?> task) {
		list.remove(task);
		return this;
	}
}
