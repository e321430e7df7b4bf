/*
 * Checked exception that carries an int code, with constants for the known codes.
 */
package com.lorleno.core.http2;

public class HttpException extends Exception {

	public static final int TIMEOUT = 1;
	public static final int CONNECTION_ERROR = 2;
	public static final int REQUEST_REFUSE = 3;
	public static final int SESSION_TIMEOUT = 4;
	public static final int SESSION_NULL = 5;

	private static final long serialVersionUID = -4667964941838691622L;
	/**
	 * Stays 0 under the no-argument constructor, and no constant uses 0.
	 */
	private int code;

	public HttpException() {
	}

	public HttpException(int code) {
		this.code = code;
	}

	public HttpException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
