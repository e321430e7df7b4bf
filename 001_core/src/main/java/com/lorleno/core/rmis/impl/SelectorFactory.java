/*
 * Lends out selectors for RmisConnection.write: getSelector hands out an idle selector or opens a
 * new one, and returnSelector marks it idle again. Entries live in a time-out map with a 60000
 * timeout, and all access synchronizes on that map.
 */
package com.lorleno.core.rmis.impl;

import com.lorleno.core.utils.queue.ITimeOutMap;
import com.lorleno.core.utils.queue.TimeOutForCreateDateMap;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.Collection;

/**
 * Pool of selectors used to wait for writable channels.
 */
public final class SelectorFactory {

	private static final ITimeOutMap<Selector, Cache> map = new TimeOutForCreateDateMap<Selector, Cache>();

	static {
		map.setTimeOut(60000);
		// a selector that leaves the pool is closed: at once when idle, else when it is returned
		map.setCustomTimeOutHandler(new ITimeOutMap.ITimeOutHandler<Selector, Cache>() {
			public void timeOut(Selector key, Cache value) {
				synchronized (map) {
					if (!value.busy) {
						close(key);
					}
				}
			}
		});
	}
	
	/**
	 * Takes the first idle entry; when all are busy, e.g. two entries both lent out, a third
	 * selector is opened and added already busy.
	 */
	public static Selector getSelector() throws IOException {
		synchronized (map) {
			Collection<Cache> values = map.values();
			for (Cache c : values) {
				if (!c.busy) {
					c.busy = true;
					return c.selector;
				}
			}
			Selector s = Selector.open();
			Cache c = new Cache(s, true);
			map.put(s, c);
			return s;
		}
	}

	/**
	 * A selector no longer in the map has timed out while busy, so it is closed here instead of
	 * being kept.
	 */
	public static void returnSelector(Selector writeSelector) {
		synchronized (map) {
			Cache cache = map.get(writeSelector);
			if (null != cache) {
				cache.busy = false;
			} else {
				close(writeSelector);
			}
		}
	}

	private static void close(Selector selector) {
		try {
			selector.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * busy is true while the selector is lent out, which stops the timeout handler from closing
	 * it.
	 */
	private static class Cache {
		Selector selector;
		boolean busy;

		public Cache(Selector selector, boolean busy) {
			this.selector = selector;
			this.busy = busy;
		}
	}

}
