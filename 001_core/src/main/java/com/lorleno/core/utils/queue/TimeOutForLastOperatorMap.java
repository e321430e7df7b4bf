package com.lorleno.core.utils.queue;

/**
 * 
 * <p>
 * 1、从最后一次 get 或 put 起超过超时时间的元素被移除，并交给超时处理器
 * <p>
 * 2、超过最大容量时移除最久未操作的元素
 * 
 */
public class TimeOutForLastOperatorMap<K, V> extends TimeOutForCreateDateMap<K, V> {

	public TimeOutForLastOperatorMap() {
		super(true);
	}

}
