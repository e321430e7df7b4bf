/*
 * Serializable object carrying a name, plus a server demo. main builds an
 * AsyncHandlerSocketService on port 9799 whose handler deserializes one SocketTest per connection.
 * handleTask does throwaway string building on each object it receives, and the close listener
 * prints the throwable that stopped the service.
 */
package com.lorleno.core.utils.socket;

import com.lorleno.core.utils.socket.base.AsyncHandlerSocketService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.Socket;

public class SocketTest implements Serializable {
	private static final int serverPort = 9799;
	private static final String serverUrl = "127.0.0.1";
	private static final Object lock = new Object();

	String name;

	public static void main(String[] args) {

		// The service constructor starts the accept thread at once, before setCloseListner below
		// runs.
		ISocketService<SocketTest> server = new AsyncHandlerSocketService<SocketTest>(
				serverPort) {

			protected void handleException(SocketTest task, Throwable e) {
			}

			protected void handleTask(SocketTest task) {
				StringBuilder s = new StringBuilder();
				// Appends 100000 numbers only to occupy the thread that handles the task.
				for (int i = 0; i < 100000; i++) {
					s.append(i);
				}
			}

			public SocketTest handler(Socket socket) {
				try {
					InputStream is = socket.getInputStream();
					ObjectInputStream ois = new ObjectInputStream(is) {
						protected Class<?> resolveClass(ObjectStreamClass desc)
								throws IOException, ClassNotFoundException {
							// Rejects any class name other than SocketTest, so other serialized
							// objects make readObject throw InvalidClassException.
							if (!SocketTest.class.getName().equals(desc.getName()))
								throw new InvalidClassException(desc.getName(),
										"unexpected class");
							return super.resolveClass(desc);
						}
					};
					return (SocketTest) ois.readObject();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Any read or class failure is printed and yields null, and null is then passed on
				// as the task.
				return null;
			}

		};

		server.setCloseListner(new ISocketCloseListner() {
			public void handler(Throwable e) {
				System.out.println("=========socket server close:");
				e.printStackTrace();
			}
		});
	}

}
