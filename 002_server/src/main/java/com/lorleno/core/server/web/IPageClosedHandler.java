/*
 * Lets a handler report whether the page should be closed.
 */
package com.lorleno.core.server.web;

public interface IPageClosedHandler {

	public boolean isClosePage();
	
}
