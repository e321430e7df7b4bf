/*
 * Map whose entries expire after timeOut milliseconds. Each entry is timed from when it was put,
 * or in last-operator mode also from its last get. Entries sit in a LinkedHashMap ordered oldest
 * first, and a per-instance Sweeper calls removeTimeOut every second, which drops expired entries
 * from the head and passes them to the handler. put also trims the map to maxSize from the head.
 * Every access to map locks the instance.
 */
package com.lorleno.core.utils.queue;

import com.lorleno.core.utils.timer.TimerTask;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * <p>
 * 1、从放入起超过超时时间的元素被移除，并交给超时处理器
 * <p>
 * 2、超过最大容量时移除最早的元素
 * 
 */
public class TimeOutForCreateDateMap<K, V> extends AbstractMap<K, V> implements ITimeOutMap<K, V> {

	/**
	 * Oldest first: insertion order here, access order for the last-operator map.
	 */
	private final LinkedHashMap<K, Item<V>> map;
	/**
	 * Chooses both the map's order and whether get refreshes an entry's time, keeping iteration
	 * order and times in step.
	 */
	private final boolean lastOperator;
	/**
	 * Read by each sweep, so a change also applies to entries already stored.
	 */
	private volatile long timeOut = 60000;
	private volatile int maxSize = Integer.MAX_VALUE;
	private volatile ITimeOutHandler<K, V> handler;

	public TimeOutForCreateDateMap() {
		this(false);
	}

	TimeOutForCreateDateMap(boolean lastOperator) {
		this.lastOperator = lastOperator;
		this.map = new LinkedHashMap<K, Item<V>>(16, 0.75f, lastOperator);
		// Each instance starts its own sweeper, so an entry can outlive timeOut by up to about a
		// second.
		new Sweeper(this).execute();
	}

	/**
	 * Checks the map every second; holds it weakly so that an unused map can be collected, and
	 * then stops.
	 */
	private static class Sweeper extends TimerTask<Void, Void> {
		/**
		 * Sweeper is a static class, so this weak reference is its only link to the map and the
		 * running timer does not keep the map alive.
		 */
		private final WeakReference<TimeOutForCreateDateMap<?, ?>> ref;

		Sweeper(TimeOutForCreateDateMap<?, ?> map) {
			ref = new WeakReference<TimeOutForCreateDateMap<?, ?>>(map);
		}

		@Override
		protected long period() {
			return 1000;
		}

		@Override
		protected Void doInBackground(Void... params) throws Throwable {
			TimeOutForCreateDateMap<?, ?> map = ref.get();
			if (null == map) {
				onCancelled();
			} else {
				map.removeTimeOut();
			}
			return null;
		}
	}

	private static class Item<V> {
		final V value;
		long time = System.currentTimeMillis();

		Item(V value) {
			this.value = value;
		}
	}

	void removeTimeOut() {
		List<K> keys = new ArrayList<K>();
		List<V> values = new ArrayList<V>();
		long now = System.currentTimeMillis();
		synchronized (this) {
			Iterator<Map.Entry<K, Item<V>>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<K, Item<V>> e = it.next();
				// Entries are in time order, so the first fresh entry ends the scan. For example,
				// with timeOut 60000, times 0 and 30000, and now 61000, the first entry is removed
				// and the second stops the loop.
				if (now - e.getValue().time < timeOut) {
					break;
				}
				it.remove();
				keys.add(e.getKey());
				values.add(e.getValue().value);
			}
		}
		// The handler runs outside the lock and may put the entry back.
		ITimeOutHandler<K, V> h = handler;
		if (null != h) {
			for (int i = 0; i < keys.size(); i++) {
				h.timeOut(keys.get(i), values.get(i));
			}
		}
	}

	@Override
	public synchronized V get(Object key) {
		Item<V> item = map.get(key);
		if (null == item) {
			return null;
		}
		if (lastOperator) {
			// In access order, map.get has already moved the entry to the tail, so the new time
			// matches its place.
			item.time = System.currentTimeMillis();
		}
		return item.value;
	}

	@Override
	public synchronized V put(K key, V value) {
		// Removing first sends a re-put key to the tail with a fresh time even in insertion order,
		// where a plain put would keep its old place and break the ordered scan.
		Item<V> old = map.remove(key);
		map.put(key, new Item<V>(value));
		Iterator<Item<V>> it = map.values().iterator();
		// Evicts head entries without calling the handler. For example, with maxSize 2 holding a
		// and b, putting c gives size 3 and drops a. With maxSize 0, the new entry itself is
		// removed.
		for (int size = map.size(); size > maxSize; size--) {
			it.next();
			it.remove();
		}
		return null == old ? null : old.value;
	}

	@Override
	public synchronized V remove(Object key) {
		Item<V> old = map.remove(key);
		return null == old ? null : old.value;
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public synchronized int size() {
		return map.size();
	}

	@Override
	public synchronized void clear() {
		map.clear();
	}

	/**
	 * A copy: changes to it do not reach the map.
	 */
	@Override
	public synchronized Set<Map.Entry<K, V>> entrySet() {
		Map<K, V> copy = new LinkedHashMap<K, V>();
		for (Map.Entry<K, Item<V>> e : map.entrySet()) {
			copy.put(e.getKey(), e.getValue().value);
		}
		return copy.entrySet();
	}

	@Override
	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}

	@Override
	public void setMaxSize(int size) {
		this.maxSize = size;
	}

	@Override
	public void setCustomTimeOutHandler(ITimeOutHandler<K, V> handler) {
		this.handler = handler;
	}

}
