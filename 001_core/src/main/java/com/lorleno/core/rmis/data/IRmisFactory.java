/*
 * Common base for id factories, giving the byte length of each generated id.
 */
package com.lorleno.core.rmis.data;

public interface IRmisFactory {
	/**
	 * 当前配置的数组长度
	 * @return
	 */
	int length();
}
