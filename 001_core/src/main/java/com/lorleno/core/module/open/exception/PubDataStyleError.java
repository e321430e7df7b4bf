/*
 * Checked IOException subtype that the invoke and doRequest methods declare for bad request data,
 * so catching IOException also catches it.
 */
package com.lorleno.core.module.open.exception;

import java.io.IOException;

/**
 * 协议异常
 */
public class PubDataStyleError extends IOException {

	private static final long serialVersionUID = -1796478715592655611L;

	public PubDataStyleError() {
	}

	public PubDataStyleError(String message, Throwable cause) {
		super(message, cause);
	}

	public PubDataStyleError(String message) {
		super(message);
	}

	public PubDataStyleError(Throwable cause) {
		super(cause);
	}
}
