/*
 * Checked exception for packing a session or sequence that does not match the mode's factories.
 */
package com.lorleno.core.rmis.data;

public class RmisDataException extends Exception {

	private static final long serialVersionUID = -4104671875732106955L;

	public RmisDataException() {
    	super();
	}

	public RmisDataException(String message, Throwable cause) {
		super(message, cause);
	}

	public RmisDataException(String message) {
		super(message);
	}

	public RmisDataException(Throwable cause) {
		super(cause);
	}

}
