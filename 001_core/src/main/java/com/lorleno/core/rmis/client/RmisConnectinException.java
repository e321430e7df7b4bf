/*
 * Unchecked exception RmisClient throws when no connection exists yet; constructors forward
 * message and cause to RuntimeException.
 */
package com.lorleno.core.rmis.client;

public class RmisConnectinException extends RuntimeException {

	private static final long serialVersionUID = 858999794411513721L;
	
	public RmisConnectinException() {
		super();
	}

	public RmisConnectinException(String message, Throwable cause) {
		super(message, cause);
	}

	public RmisConnectinException(String message) {
		super(message);
	}

	public RmisConnectinException(Throwable cause) {
		super(cause);
	}

}
