/*
 * Read-only view of a paging request: page number, rows per page, sort column and order, query
 * key, and start and end indexes.
 */
package com.lorleno.core.server.web.modules.list.intf;

public interface IPagingKey {
	public int getPage();

	public int getRows();

	/*** 排序列 */
	public String getSort();

	public String getOrder();

	public String getQueryKey();

	public long getStartIndex();

	public long getEndIndex();
	
	/**
	 * 根据searchItem的name属性获取键,只能针对Searchbox才有意义
	 * @param key
	 * @return
	 */
	public String getSearchParam(String key);
}
