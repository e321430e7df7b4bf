package com.lorleno.core.utils.timer;

/**
 * Checks a millisecond time against one five-field rule; isOk requires all fields to match.
 */
public interface IFixedTimeUtil {

    /**
     * 根据数字配置判断时间是否为该数字
     * 
     * @param time
     * @return
     */
    boolean isThisMonth(long time);

    /**
     * 根据数字配置判断时间是否为该数字
     * 
     * @param time
     * @return
     */
    boolean isThisDate(long time);

    /**
     * 根据数字配置判断时间是否为该数字
     * 
     * @param time
     * @return
     */
    boolean isThisHour(long time);

    /**
     * 根据数字配置判断时间是否为该数字
     * 
     * @param time
     * @return
     */
    boolean isThisMinute(long time);

    /**
     * 根据数字配置判断时间是否为该数字
     * 
     * @param time
     * @return
     */
    boolean isThisWeek(long time);

    /**
     * 判断时间是否满足全部配置
     * 
     * @param time
     * @return
     */
    boolean isOk(long time);
}
