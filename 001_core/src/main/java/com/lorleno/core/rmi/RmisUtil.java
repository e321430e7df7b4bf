/*
 * Holds per-request context for a worker thread: the client's socket, the parsed request and an
 * optional exception listener. RmisServer creates one per frame, stores it in THREAD_LOCAL before
 * invoke and removes it afterward. As a result, getInstance returns it while that thread handles a
 * request, and null otherwise.
 */
package com.lorleno.core.rmi;

import com.lorleno.core.rmi.client.RmisRequest;

import java.nio.channels.SocketChannel;

@Deprecated
public final class RmisUtil {

	static final ThreadLocal<RmisUtil> THREAD_LOCAL = new ThreadLocal<RmisUtil>();

	/**
	 * 获取当前线程的RmisUtil实例
	 * 
	 * @return
	 */
	public static RmisUtil getInstance() {
		return THREAD_LOCAL.get();
	}

	private SocketChannel socket;
	RmisRequest request;
	private IExceptionListener exceptionListener;

	RmisUtil(SocketChannel socket) {
		this.socket = socket;
	}

	public SocketChannel getSocket() {
		return socket;
	}

	public RmisRequest getRequest() {
		return request;
	}

	/**
	 * The server consults this listener when writing the response fails.
	 */
	public void setExceptionListener(IExceptionListener exceptionListener) {
		this.exceptionListener = exceptionListener;
	}

	/**
	 * 获取当前缓存的异常监听器
	 * 
	 * @return
	 */
	public IExceptionListener getExceptionListener() {
		return exceptionListener;
	}

	/**
	 * 删除当前的异常监听器
	 */
	public void removeExceptionListener() {
		exceptionListener = null;
	}
}
