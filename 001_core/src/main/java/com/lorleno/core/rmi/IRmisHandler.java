/*
 * Application callback that maps a request uri and decoded data to reply text.
 */
package com.lorleno.core.rmi;

@Deprecated
public interface IRmisHandler {

	String invoke(String uri, String reqData) throws Throwable;
}
