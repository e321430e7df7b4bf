/*
 * Unchecked, so it can be thrown without being declared, and it takes an optional message.
 */
package com.lorleno.core.orm.exception;

public class ORMNotDBColumnException extends RuntimeException {

	private static final long serialVersionUID = -2860401999116443567L;

	public ORMNotDBColumnException(String message) {
		super(message);
	}

	public ORMNotDBColumnException() {
		super();
	}
}
