package com.lorleno.core.server.session2;

/**
 * 会话session接口
 * 
 * 
 */
public interface ISession {

	/**
	 * 获取session创建的时间
	 * 
	 * @return session创建时的毫秒时间
	 */
	public abstract long getCreationTime();

	/**
	 * 获取session的id
	 * 
	 * @return session的id
	 */
	public abstract String getId();

	/**
	 * 获取最后一次访问session的时间
	 * 
	 * @return 最后一次访问session的毫秒时间
	 */
	public abstract long getLastAccessedTime();

	/**
	 * 设置该session最大的不活动时间（空闲时间）如果session空闲时间超过该时间，会自动释放
	 * 
	 * @param maxInactiveInterval
	 *            最大不活动时间（单位毫秒）
	 */
	public abstract void setMaxInactiveInterval(int maxInactiveInterval);

	/**
	 * 获取session最大不活动时间
	 * 
	 * @return 最大不活动时间（单位毫秒）
	 */
	public abstract int getMaxInactiveInterval();

	/**
	 * 通过key值获取session中保存的数据
	 * 
	 * @param key
	 *            键
	 * @return 数据值
	 */
	public abstract Object getAttribute(String key);

	/**
	 * 在session中添加数据
	 * 
	 * @param key
	 *            键
	 * @param value
	 *            值
	 */
	public abstract void setAttribute(String key, Object value);

	/**
	 * 在session中删除一条记录
	 * 
	 * @param key
	 *            删除记录的键
	 */
	public abstract void removeAttribute(String key);

	/**
	 * session会话失效
	 */
	public abstract void invalidate();

	/**
	 * 判断session是否失效
	 * 
	 * @return true失效；false未失效
	 */
	public abstract boolean isInvalidate();

}
