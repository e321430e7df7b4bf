/*
 * Deprecated login-specific RmisException whose four constructors pass message and cause straight
 * to the parent.
 */
package com.lorleno.core.rmi.login;

import com.lorleno.core.rmi.RmisException;

@Deprecated
public class RmisLoginException extends RmisException {

	/**
	 * Fixed so serialized instances of this class stay compatible.
	 */
	private static final long serialVersionUID = 2265597310183128212L;

	public RmisLoginException() {
		super();
	}

	public RmisLoginException(String message, Throwable cause) {
		super(message, cause);
	}

	public RmisLoginException(String message) {
		super(message);
	}

	public RmisLoginException(Throwable cause) {
		super(cause);
	}
}
