/*
 * Puts two entries with 200 ms lifetimes, under a string key and a class key, and one entry with
 * no lifetime; after 500 ms the timed entries read back null while the untimed one remains.
 */
package com.lorleno.core.utils.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AttachmentCacheForCreateTimeOutTest {

	@Test
	public void entriesDropAfterTheirTime() throws Exception {
		AttachmentCacheForCreateTimeOut cache = new AttachmentCacheForCreateTimeOut();
		cache.putAttachment("token", "t1", 200);
		cache.putAttachment(Integer.class, 7, 200);
		cache.putAttachment("kept", "k");
		assertEquals("t1", cache.getAttachment("token"));
		assertEquals(Integer.valueOf(7), cache.getAttachment(Integer.class));
		Thread.sleep(500);
		assertNull(cache.getAttachment("token"));
		assertNull(cache.getAttachment(Integer.class));
		assertEquals("k", cache.getAttachment("kept"));
	}
}
