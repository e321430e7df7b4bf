/*
 * Error codes placed in response data or login exception messages when a request lacks a uri, id
 * or session, or its data fails Base64 decoding.
 */
package com.lorleno.core.rmi;

@Deprecated
public final class RmisConstants {

	/**
	 * 请求session为空
	 */
	public final static String Request_Session_NULL_ERROR = "requestSessionIsNull";
	/**
	 * 请求session不存在或失效
	 */
	public final static String Request_Session_TimeOut_ERROR = "requestSessionTimeOUt";
	/**
	 * 请求uri为空
	 */
	public final static String Request_URI_NULL_ERROR = "requestUriIsNull";
	/**
	 * 请求id为空
	 */
	public final static String Request_ID_NULL_ERROR = "requestIDIsNull";
	/**
	 * 请求的dataytpe不匹配
	 */
	public final static String DATA_TYPE_ERROR = "dataTypeError";
}
