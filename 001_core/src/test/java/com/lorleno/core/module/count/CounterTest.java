/*
 * Checks that Counter.getCounter returns one shared counter per key, matched by string equality
 * and not by identity, and that each add or sub call returns the value after the change.
 */
package com.lorleno.core.module.count;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CounterTest {

	@Test
	public void oneCounterPerKeyReturningTheNewValue() {
		ICounter c = Counter.getCounter("counter-test");
		assertSame(c, Counter.getCounter(new String("counter-test")));
		assertNotSame(c, Counter.getCounter("counter-test-2"));
		// The counter starts at zero, so the steps run 1, then 1+5=6, then 6-2=4, then 4-1=3.
		assertEquals(1, c.addCount());
		assertEquals(6, c.addCount(5));
		assertEquals(4, c.subCount(2));
		assertEquals(3, c.subCount());
		assertEquals(3, Counter.getCounter("counter-test").getCount());
	}
}
