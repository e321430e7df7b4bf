/*
 * Checked exception with a message only; callers must catch or declare it.
 */
package com.lorleno.core.transaction;

/**
 * 事务异常
 */
public class TransactionException extends Exception {

	private static final long serialVersionUID = 3586315012427751902L;

	public TransactionException(String message) {
		super(message);
	}
}
