/*
 * Connection that sends and receives whole IRmisOO objects instead of raw bytes.
 */
package com.lorleno.core.rmis.javaoo;

import com.lorleno.core.rmis.IRmisConnection;

import java.io.IOException;

public interface IRmisOOConnection extends IRmisConnection {
	public void writeObject(IRmisOO data) throws IOException;
	public IRmisOO readObject() throws IOException ;
}
