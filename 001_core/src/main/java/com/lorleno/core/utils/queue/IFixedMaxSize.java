package com.lorleno.core.utils.queue;

/**
 * 
 * <p>
 * 1、表示列表最大容量
 * 
 */
public interface IFixedMaxSize {

	/**
	 * 设置最大容量
	 * <p>
	 * 
	 * @param size
	 */
	public void setMaxSize(int size);

}
