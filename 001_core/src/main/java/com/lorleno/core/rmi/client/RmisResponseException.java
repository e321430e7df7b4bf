/*
 * Exception for error responses from the remote service. The client builds it from a message for
 * known error codes and for error text without a class prefix. exceptionClass and msg are plain
 * properties that no constructor sets.
 */
package com.lorleno.core.rmi.client;

import com.lorleno.core.rmi.RmisException;

@Deprecated
public class RmisResponseException extends RmisException {

	private static final long serialVersionUID = 7102921318346804564L;
	
	private String exceptionClass;
	private String msg;
	
	public RmisResponseException() {
		super();
	}

	public RmisResponseException(String message, Throwable cause) {
		super(message, cause);
	}

	public RmisResponseException(String message) {
		super(message);
	}

	public RmisResponseException(Throwable cause) {
		super(cause);
	}

	public String getExceptionClass() {
		return exceptionClass;
	}

	public void setExceptionClass(String exceptionClass) {
		this.exceptionClass = exceptionClass;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
	
	

}
