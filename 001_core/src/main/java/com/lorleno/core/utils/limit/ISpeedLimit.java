package com.lorleno.core.utils.limit;

/**
 * 
 * ISpeedLimit
 *
 *
 */
public interface ISpeedLimit extends ILimit {
	/**
	 * 表示执行 limit次标注时的需要的时间，单位：秒。默认 1秒；例如limit：10，则表示10秒中执行10次标注资源
	 * @param unitTime 单位：秒
	 */
	public void setUnitTime(int unitTime);
	/**
	 * @return 表示执行 limit次标注时的需要的时间，单位：秒。默认 1秒；例如limit：10，则表示10秒中执行10次标注资源
	 */
	public int getUnitTime();
}
