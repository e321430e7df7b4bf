/*
 * Holds a limit, default 10, and a timeout, default 60 seconds, in volatile fields so that a
 * setter's change is seen by other threads. tag takes a permit through add, using either the
 * stored or the given timeout, and repayTag returns one through sub. Subclasses supply the actual
 * counting.
 */
package com.lorleno.core.utils.limit;

import java.util.concurrent.TimeoutException;

/**
 * 
 * Limit 标注限制的基类，子类通过 add 获得标注，通过 sub 归还标注
 *
 */
public abstract class Limit implements ILimit {

	private volatile int limit = 10;
	/**
	 * 单位：秒
	 */
	private volatile int timeOut = 60;

	@Override
	public int getLimit() {
		return limit;
	}

	@Override
	public void setLimit(int limit) {
		this.limit = limit;
	}

	@Override
	public int getTimeOut() {
		return timeOut;
	}

	@Override
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	@Override
	public void tag() throws InterruptedException, TimeoutException {
		add(getTimeOut());
	}

	@Override
	public void tag(int timeOut) throws InterruptedException, TimeoutException {
		add(timeOut);
	}

	@Override
	public void repayTag() {
		sub();
	}

	/**
	 * 获得1个标注，没有可用标注时挂起当前线程
	 * 
	 * @param timeOut
	 *            超时时长，单位：秒
	 */
	protected abstract void add(int timeOut) throws InterruptedException,
			TimeoutException;

	/**
	 * 归还1个标注
	 */
	protected abstract void sub();

}
