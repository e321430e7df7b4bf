package com.lorleno.core.utils.queue;

/**
 * 
 * <p>
 * 1、支持超时
 * 
 */
public interface ITimeOut {
	/**
	 * 设置超时时间
	 * <p>
	 * 
	 * @param timeOut
	 */
	public void setTimeOut(long timeOut);
}
