/*
 * Checked exception with the four usual constructors that pass message and cause to Exception; it
 * adds no state of its own.
 */
package com.lorleno.core.utils.thread;

public class ThreadWaitException extends Exception {

	private static final long serialVersionUID = 1989783077315102901L;

	public ThreadWaitException() {
		super();
	}

	public ThreadWaitException(String message, Throwable cause) {
		super(message, cause);
	}

	public ThreadWaitException(String message) {
		super(message);
	}

	public ThreadWaitException(Throwable cause) {
		super(cause);
	}

}
