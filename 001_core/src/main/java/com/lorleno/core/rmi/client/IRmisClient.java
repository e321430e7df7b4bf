/*
 * Contract for sending a request to a URI, optionally under a session, and getting back a string
 * reply.
 */
package com.lorleno.core.rmi.client;

@Deprecated
public interface IRmisClient {
	public String request(String uri,String data)throws Throwable ;
	public String request(String uri,String session,String data)throws Throwable ;
	public String request(RmisRequest request)throws Throwable ;
	public void addResultListener(IRmisResultListener listener);

}
