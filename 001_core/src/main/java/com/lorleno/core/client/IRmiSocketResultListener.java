/*
 * Receives each parsed reply with its 36-character event ID, and receives failures through
 * doException.
 */
package com.lorleno.core.client;

@Deprecated
public interface IRmiSocketResultListener {

	public void handler(String uuId, String result) throws Throwable;

	public void doException(String uuId, Throwable e);

}
