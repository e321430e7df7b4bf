/*
 * Unchecked exception whose only constructor requires a message string.
 */
package com.lorleno.core.orm.exception;

public class ORMTableParmaryRepeatException extends RuntimeException {

	private static final long serialVersionUID = 856297371382813921L;

	public ORMTableParmaryRepeatException(String msg) {
		super(msg);
	}
}
