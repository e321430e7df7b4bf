/*
 * Unchecked exception for a missing or expired session, carrying only a message.
 */
package com.lorleno.core.server.session;

/**
 * session过期
 * 
 */
public class SessionExceedTimeException extends RuntimeException {

	public SessionExceedTimeException(String message) {
		super(message);
		
	}

	private static final long serialVersionUID = -6173276948468072241L;
}
