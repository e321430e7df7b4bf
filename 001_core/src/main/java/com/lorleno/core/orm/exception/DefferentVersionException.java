/*
 * Checked exception that carries only a message, a cause or both. Each of its four constructors
 * passes them straight to Exception.
 */
package com.lorleno.core.orm.exception;

public class DefferentVersionException extends Exception {

	private static final long serialVersionUID = 903081841732619310L;

	public DefferentVersionException() {
		super();
	}

	public DefferentVersionException(Throwable e) {
		super(e);
	}

	public DefferentVersionException(String msg) {
		super(msg);
	}

	public DefferentVersionException(String msg, Throwable e) {
		super(msg, e);
	}
}
