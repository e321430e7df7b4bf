/*
 * A Map that also takes a timeout and a maximum size, with a callback that receives each key and
 * value it hands to it.
 */
package com.lorleno.core.utils.queue;

import java.util.Map;

/**
 * 
 * <p>
 * 1、定义了一个超时未请求的Map
 * 
 */
public interface ITimeOutMap<K, V> extends Map<K, V>, ITimeOut, IFixedMaxSize {

	interface ITimeOutHandler<K, V> {
		public void timeOut(K key, V value);
	}

	public void setMaxSize(int size);

	/**
	 * Registers the callback for the map to call with an entry's key and value.
	 */
	public void setCustomTimeOutHandler(ITimeOutHandler<K, V> handler);

}
