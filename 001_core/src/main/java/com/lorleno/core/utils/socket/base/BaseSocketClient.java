/*
 * Client that opens a new TCP connection for each submit, writes the parameter once with Java
 * serialization and closes the streams and socket.
 */
package com.lorleno.core.utils.socket.base;

import com.lorleno.core.utils.socket.ISocketClient;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;

public class BaseSocketClient<T extends Serializable> implements
		ISocketClient<T> {

	private final int serverPort;
	private final String serverUrl;

	public BaseSocketClient(String serverUrl, int serverPort) {
		this.serverUrl = serverUrl;
		this.serverPort = serverPort;
	}

	public void submit(T param) throws Exception {
		Socket socket = new Socket(serverUrl, serverPort);
		OutputStream os = socket.getOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(os);
		oos.writeObject(param);
		// Closing the ObjectOutputStream flushes the buffered object before the socket closes.
		oos.close();
		os.close();
		socket.close();
	}

}
