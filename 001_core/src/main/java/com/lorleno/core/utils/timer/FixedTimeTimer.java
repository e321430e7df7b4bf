package com.lorleno.core.utils.timer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class FixedTimeTimer extends Thread {
	/**
	 * Shared daemon instance, polling every 1000 ms or sooner when add notifies.
	 */
	private static final FixedTimeTimer timer = new FixedTimeTimer();
	/**
	 * Per instance, unlike FixedRateTimer, whose lock is static.
	 */
	private final Object lock = new Object();
	protected static final long Timeout = 1000;// 定时器执行间隔时间
	private List<FixedTimeTask<?, ?>> list = Collections.synchronizedList(new ArrayList<FixedTimeTask<?, ?>>());
	private long timeout = Timeout;
	static {
		timer.setDaemon(true);
		timer.start();
	}

	protected FixedTimeTimer() {
	}

	public static FixedTimeTimer instance() {
		return timer;
	}

	public static FixedTimeTimer instance(long period) {
		FixedTimeTimer b = new FixedTimeTimer();
		b.timeout = period;
		return b;
	}

	@Override
	public void run() {
		while (true) {
			try {
				synchronized (lock) {
					lock.wait(timeout);
				}
			} catch (InterruptedException e) {
			}
			for (int i = list.size() - 1; i >= 0; i--) {
				try {
					FixedTimeTask<?, ?> t = list.get(i);
					long currentTimeMillis = System.currentTimeMillis();
					// The list is scanned without holding lock. Each call on the synchronized list
					// is atomic on its own.
					// Once per matching minute: the 1 s scans later in the same minute are skipped.
					if (currentTimeMillis / 60000 > t.lastRunTime / 60000) {
						if (t.canRun(currentTimeMillis)) {
							t.executeNow();
							t.lastRunTime = currentTimeMillis;
							t.runCount+=1;
						}
					}
				} catch (Throwable e) {
					// An exception ends only this task's check; the scan goes on with the others.
					e.printStackTrace();
				}
			}
		}
	}

	public FixedTimeTimer add(FixedTimeTask<?, ?> task) {
		list.add(task);
		synchronized (lock) {
			lock.notify();
		}
		return this;
	}

	public FixedTimeTimer remove(FixedTimeTask<?, ?> task) {
		list.remove(task);
		return this;
	}
}
