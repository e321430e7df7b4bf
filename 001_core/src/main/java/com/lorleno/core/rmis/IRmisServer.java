/*
 * Server-side view that finds connections by id, lists them all, and passes received messages with
 * their connection to a listener.
 */
package com.lorleno.core.rmis;

public interface IRmisServer {
	IRmisConnection getConnection(String id);
	IRmisConnection[] getAllConnection();
	
	void setListener(IRmisListener listener);
	
	public static interface IRmisListener{
		void recv(IRmisConnection connection, byte[] data);
	}
	
	void close();
	
}
