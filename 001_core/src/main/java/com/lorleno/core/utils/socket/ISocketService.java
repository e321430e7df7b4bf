/*
 * Reads one result from an accepted socket and accepts a close listener.
 */
package com.lorleno.core.utils.socket;

import java.net.Socket;

public interface ISocketService<Result> {
	public Result handler(Socket socket);

	public void setCloseListner(ISocketCloseListner closeListner);
}
