/*
 * Byte-level connection contract: an id, whole-message write and read, closing, and attachments
 * inherited from IAttachmentCache.
 */
package com.lorleno.core.rmis;

import com.lorleno.core.IAttachmentCache;

import java.io.IOException;

public interface IRmisConnection extends IAttachmentCache {
	 public String getId();
	 void setId(String id);

	void write(byte[] data) throws IOException;

	byte[] read() throws IOException;

	void close();

	boolean isClosed();
}
