/*
 * Gives a form item type its tag class and tag style strings.
 */
package com.lorleno.core.server.web;

public interface IFormItemType {

	public String getTagClass();
	
	public String getTagStyle();
	
}
