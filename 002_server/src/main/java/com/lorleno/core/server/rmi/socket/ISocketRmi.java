/*
 * Handler for one socket request: takes the param text and returns the reply text.
 */
package com.lorleno.core.server.rmi.socket;

/**
 * 请求接口
 */
public interface ISocketRmi {

	String handler(String request);

}
