package com.lorleno.core.server.web.modules.exception;

/**
 * Thrown when a page cannot be built, e.g. an entity without @PageForm.
 */
public class WebException extends Exception {

	private static final long serialVersionUID = -3188436702513457231L;

	public WebException(String msg) {
		super(msg);
	}
}
