package com.lorleno.core.utils.limit;

import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * CapacityLimit Capacity limits, it takes effect on the amount of tag
 * <p>
 * 例如，最大标注数为5个，则可先标注5个，在有标注释放前，如果再加入标注，则线程被挂起。直到有标注被释放后，被挂起的线程方才被释放执行
 * 
 *
 */
public class CapacityLimit extends Limit implements ICapacityLimit {
	public AtomicInteger index = new AtomicInteger(0);

	private int addIndex() {
		return index.getAndIncrement();
	}

	private int subIndex() {
		return index.getAndDecrement();
	}

	private Object lock = new Object();

	@Override
	protected void add(int timeOut) throws InterruptedException,
			TimeoutException {
		long l = System.currentTimeMillis();
		// The tag taken for the check is given back before waiting, under the lock that sub
		// notifies on, so neither a waiting thread nor a release is lost.
		synchronized (lock) {
			while (addIndex() >= getLimit()) {
				subIndex();
				long left = timeOut * 1000L - (System.currentTimeMillis() - l);
				if (left <= 0) {
					throw new TimeoutException("time out!");
				}
				lock.wait(left);
			}
		}
	}

	@Override
	protected void sub() {
		subIndex();
		synchronized (lock) {
			lock.notify();
		}
	}

}
