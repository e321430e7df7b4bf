/*
 * Maps an HttpSerializableObject request to a response; may throw HttpException or any Throwable.
 */
package com.lorleno.core.http2;

public interface HttpInvoke {
	public HttpSerializableObject invoke(HttpSerializableObject request)
			throws HttpException, Throwable;
}
