/*
 * Keeps one shared thread-safe integer counter per key in a static map, created on first request;
 * adding and subtracting return the updated value.
 */
package com.lorleno.core.module.count;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Counter implements ICounter {

	public static Map<Object, Counter> map = new ConcurrentHashMap<Object, Counter>();

	/**
	 * The second lookup under the lock stops two threads from each creating a counter for the same
	 * new key.
	 */
	public static ICounter getCounter(Object key) {
		Counter counter = map.get(key);
		if (null == counter) {
			synchronized (map) {
				counter = map.get(key);
				if (null == counter) {
					counter = new Counter();
					map.put(key, counter);
				}
			}
		}
		return counter;
	}

	private AtomicInteger count = new AtomicInteger();

	@Override
	public int addCount() {
		return addCount(1);
	}

	@Override
	public int addCount(int count) {
		return this.count.addAndGet(count);
	}

	@Override
	public int subCount() {
		return subCount(1);
	}

	@Override
	public int subCount(int count) {
		// Subtraction adds the negated amount, so subCount(3) on 5 returns 2.
		return this.count.addAndGet(-count);
	}

	@Override
	public int getCount() {
		return count.get();
	}

}
