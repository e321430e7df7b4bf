/*
 * Callback that a socket service calls with the throwable that ended it.
 */
package com.lorleno.core.utils.socket;

/**
 * 
 * <p>
 * ISocketService关闭监听器，当出现异常时会回调
 * 
 */
public interface ISocketCloseListner {
	public void handler(Throwable e);
}
