/*
 * String constants naming the request types: table, server call, opening a new page, and form.
 */
package com.lorleno.core.server.web;

public interface WebConstant {
	//动作类型常量
	public static final String REQUEST_TYPE_TABLE = "requestTypeTable";
	public static final String REQUEST_TYPE_SERVER = "requestTypeServer";
	public static final String REQUEST_TYPE_OPEN_NEW_PAGE = "requestTypeOpenNewPage";
	public static final String REQUEST_TYPE_FORM = "requestTypeForm";
}
