package com.lorleno.core.utils.limit;

import java.util.concurrent.TimeoutException;

/**
 * 
 * ILimit
 *
 *
 */
public interface ILimit {
	/**
	 * @return 最大标注数量
	 */
	public int getLimit();
	/**
	 * 
	 * @param limit 设置最大标注量
	 */
	public void setLimit(int limit);
	/**
	 * @return 获得请求超时时间，该值用来影响是否获得标注超时失败；
	 */
	public int getTimeOut();
	/**
	 * 设置超时时间，该值用来影响是否获得标注超时失败；
	 * @param timeOut
	 */
	public void setTimeOut(int timeOut);
	/**
	 * 标注1次，该方法将挂起当前线程以等待可用的标注资源；超过最大等待时长则抛出异常
	 * @throws InterruptedException
	 * @throws TimeoutException 
	 */
	public void tag() throws InterruptedException, TimeoutException;
	/**
	 * 标注1次，该方法将挂起当前线程以等待可用的标注资源；超过最大等待时长则抛出异常
	 * @param timeOut 超时时长， 单位：秒
	 * @throws InterruptedException
	 * @throws TimeoutException 
	 */
	public void tag(int timeOut) throws InterruptedException, TimeoutException;
	/**
	 * 归还标注资源
	 */
	public void repayTag();
}
