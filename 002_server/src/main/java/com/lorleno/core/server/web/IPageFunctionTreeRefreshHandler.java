/*
 * Lets a handler report whether the function tree should be refreshed.
 */
package com.lorleno.core.server.web;

public interface IPageFunctionTreeRefreshHandler {
	
	public boolean isRefreshFunctionTree();
	
}
