/*
 * Allows at most getLimit() tags in each window of unitTime seconds, using a counter that is
 * zeroed once a window has passed. A caller over the limit gives its count back, then sleeps until
 * the window ends or its timeout runs out, and retries. Tags are never handed back, so sub does
 * nothing and only the start of a new window frees capacity.
 */
package com.lorleno.core.utils.limit;

import java.util.concurrent.TimeoutException;

/**
 * 
 * SpeedLimit Speed limiting, are effective period
 * <p>
 * 例如，1秒中最大标注数量为10，则在这1秒中执行第11个标注时，线程 将被挂起，直到1秒后，获得可用标注
 * 
 *
 */
public class SpeedLimit extends Limit implements ISpeedLimit {

	private volatile int index;

	private int unitTime = 1;

	/**
	 * Start of the current window in milliseconds; since it starts at 0, the first call always
	 * opens a new window.
	 */
	private long tagTime;

	private final Object lock = new Object();

	@Override
	public int getUnitTime() {
		return unitTime;
	}

	@Override
	public void setUnitTime(int unitTime) {
		this.unitTime = unitTime;
	}

	@Override
	protected void add(int timeOut) throws InterruptedException,
			TimeoutException {
		addIn(timeOut * 1000, System.currentTimeMillis());
	}

	private void addIn(int outTime, long t) throws InterruptedException,
			TimeoutException {

		long l;
		synchronized (lock) {
			// Example: unitTime 1 with the window opened at 1000 ms; a call at 1300 ms gives l =
			// -700, the time left in the window, negated.
			l = System.currentTimeMillis() - tagTime - getUnitTime() * 1000;
			if (l >= 0) {
				resetWindow();
			}
		}

		// 检查是否达到最大租量
		if (addIndex() >= getLimit()) {
			// 达到最大率量
			subIndex(); // 放弃此次获取资源，如果不放弃，只能累积计算

			if (System.currentTimeMillis() - t >= outTime) {// 超时
				throw new TimeoutException("time out!");
			}

			// 达到最大租量
			// l is not negative when another thread filled the window this thread just reset
			Thread.sleep(Math.max(Math.min(-l, t + outTime - System.currentTimeMillis()), 1)); // 睡眠至当前周期结束或超时
			// The retry keeps the first start time t, so the timeout counts from the first
			// attempt.
			addIn(outTime, t);
		}
	}

	private int subIndex() {
		synchronized (lock) {
			return index--;
		}
	}

	private int addIndex() {
		synchronized (lock) {
			return index++;
		}
	}

	private void resetWindow() {
		synchronized (lock) {
			index = 0;
			tagTime = System.currentTimeMillis();
		}
	}

	@Override
	protected void sub() {

	}

}
