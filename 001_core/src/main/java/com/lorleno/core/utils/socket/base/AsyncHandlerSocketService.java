/*
 * Thread that accepts TCP connections on one port in an endless loop. On the accept thread, it
 * calls the subclass's handler to read a task from each socket. It then closes the socket and
 * passes the task to an AsyncTask that calls handleTask, or handleException if that throws. Any
 * throwable from the server ends the loop and goes to the close listener.
 */
package com.lorleno.core.utils.socket.base;

import com.lorleno.core.utils.socket.ISocketCloseListner;
import com.lorleno.core.utils.socket.ISocketService;
import com.lorleno.core.utils.thread.AsyncTask;

import java.net.ServerSocket;
import java.net.Socket;

public abstract class AsyncHandlerSocketService<Task> extends Thread implements
		ISocketService<Task> {

	private int port;
	private ISocketCloseListner closeListner;

	public AsyncHandlerSocketService(int port) {
		this.port = port;
		// Listening starts as soon as the object is built.
		this.start();
	}

	public void run() {
		Throwable e = null;
		try {
			ServerSocket server = new ServerSocket(port);
			while (true) {
				final Socket socket = server.accept();
				try {
					// handler reads the socket here; the task is handled on the pool
					new AsyncTask<Task, Void>() {
						protected Void doInBackground(Task... params)
								throws Throwable {
							handleTask(params[0]);
							return null;
						}

						protected void onException(Throwable e) {
							handleException(getParams()[0], e);
						}
					}.execute(handler(socket));
				} finally {
					if (!socket.isClosed()) {
						socket.close();
					}
				}
			}
		} catch (Throwable e1) {
			// Includes a failure to bind the port, which ends the service before any accept.
			e = e1;
		}
		// closeListner is read only here, after the loop has ended, so a listener set after
		// construction is still used.
		if (null != closeListner) {
			closeListner.handler(e);
		}
		super.run();
	}

	protected abstract void handleTask(Task task);

	protected abstract void handleException(Task task, Throwable e);

	public abstract Task handler(Socket socket);

	public void setCloseListner(ISocketCloseListner closeListner) {
		this.closeListner = closeListner;
	}
}
