/*
 * Contrasts two time-out maps, each with a 300 ms time-out. Both get two entries and a handler
 * that records "key=value" for each expiry, and then "a" is read every 50 ms for 1.4 s. The
 * create-date map drops both entries whatever the reads, while the last-operator map keeps "a"
 * alive and expires only "b".
 */
package com.lorleno.core.utils.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class TimeOutMapTest {

	private static List<String> expired(ITimeOutMap<String, String> map) {
		final List<String> keys = new Vector<String>();
		// The time-out and the handler are set before the puts, so both entries are covered from
		// the moment they are added.
		map.setTimeOut(300);
		map.setCustomTimeOutHandler(new ITimeOutMap.ITimeOutHandler<String, String>() {
			public void timeOut(String key, String value) {
				keys.add(key + "=" + value);
			}
		});
		map.put("a", "1");
		map.put("b", "2");
		return keys;
	}

	/** Reads "a" every 50 ms for 1.4 s, longer than the 300 ms time-out plus the 1 s sweep. */
	private static void keepReadingA(ITimeOutMap<String, String> map) throws InterruptedException {
		for (int i = 0; i < 28; i++) {
			map.get("a");
			Thread.sleep(50);
		}
	}

	@Test
	public void createDateMapExpiresDespiteReads() throws Exception {
		TimeOutForCreateDateMap<String, String> map = new TimeOutForCreateDateMap<String, String>();
		List<String> keys = expired(map);
		keepReadingA(map);
		assertEquals(0, map.size());
		assertTrue(keys.contains("a=1") && keys.contains("b=2"));
	}

	@Test
	public void lastOperatorMapKeepsWhatIsRead() throws Exception {
		TimeOutForLastOperatorMap<String, String> map = new TimeOutForLastOperatorMap<String, String>();
		List<String> keys = expired(map);
		keepReadingA(map);
		assertTrue(map.containsKey("a"));
		assertFalse(map.containsKey("b"));
		// The handler ran exactly once, for b; a never expired while it was being read.
		assertEquals("[b=2]", keys.toString());
	}
}
