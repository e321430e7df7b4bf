/*
 * Runs an AsyncHandlerSocketService on a free local port and sends it strings with
 * BaseSocketClient. A normal task must reach handleTask, and one that throws must reach
 * handleException together with the thrown exception. Results come back through a blocking queue,
 * so the test waits on each one with a time-out instead of sleeping.
 */
package com.lorleno.core.utils.socket.base;

import static org.junit.Assert.assertEquals;

import java.io.ObjectInputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AsyncHandlerSocketServiceTest {

	@Test(timeout = 10000)
	public void submittedObjectsReachHandleTaskOrHandleException() throws Exception {
		// Opening and closing a ServerSocket on port 0 finds a port that is free at that moment;
		// the service binds that port afterwards.
		ServerSocket s = new ServerSocket(0);
		final int port = s.getLocalPort();
		s.close();
		final BlockingQueue<String> handled = new LinkedBlockingQueue<String>();
		// the service cannot be stopped: built on a daemon thread, its accept thread is a daemon too
		Thread t = new Thread() {
			public void run() {
				new AsyncHandlerSocketService<String>(port) {
					protected void handleTask(String task) {
						if ("bad".equals(task)) {
							throw new IllegalStateException(task);
						}
						handled.add("task " + task);
					}

					protected void handleException(String task, Throwable e) {
						handled.add("exception " + task + " " + e.getMessage());
					}

					public String handler(Socket socket) {
						try {
							// handler turns each connection into its task by reading one
							// Java-serialized object; any failure while reading gives null.
							return (String) new ObjectInputStream(socket.getInputStream()).readObject();
						} catch (Exception e) {
							return null;
						}
					}
				};
			}
		};
		t.setDaemon(true);
		t.start();

		BaseSocketClient<String> client = new BaseSocketClient<String>("127.0.0.1", port);
		// Retries about 100 times, 20 ms apart, because connecting before the service listens
		// raises ConnectException.
		for (int i = 0;; i++) {
			try {
				client.submit("a");
				break;
			} catch (ConnectException e) {
				// the accept thread binds the port after construction
				if (i > 100) {
					throw e;
				}
				Thread.sleep(20);
			}
		}
		assertEquals("task a", handled.poll(5, TimeUnit.SECONDS));
		client.submit("bad");
		// The message repeats the task because handleTask throws with the task as its message.
		assertEquals("exception bad bad", handled.poll(5, TimeUnit.SECONDS));
	}
}
