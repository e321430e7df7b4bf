/*
 * Sends one serializable object to a server per submit call.
 */
package com.lorleno.core.utils.socket;

import java.io.Serializable;

public interface ISocketClient<T extends Serializable> {
	public void submit(T param) throws Exception;
}
