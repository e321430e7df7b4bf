package com.lorleno.core.server.web.modules.list.impl;

import com.lorleno.core.server.web.modules.list.intf.IPagingKey;
import com.lorleno.core.utils.plain.StringUtils;

import org.json.JSONObject;

/**
 * Paging request of a list page. queryKey is a JSON object of the search values keyed by the
 * search item names, e.g. {"searchs":"ab","startDate":"2016-01-01 00:00:00"}.
 */
public class PagingKey implements IPagingKey {
	private int page;
	private int rows;
	private String sort;
	private String order;
	private String queryKey;

	@Override
	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	@Override
	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	@Override
	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	@Override
	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	@Override
	public String getQueryKey() {
		return queryKey;
	}

	public void setQueryKey(String queryKey) {
		this.queryKey = queryKey;
	}

	/**
	 * First row of the page, counted from 0.
	 */
	@Override
	public long getStartIndex() {
		return (long) (page - 1) * rows;
	}

	/**
	 * Row after the last one of the page (exclusive), as ORM.queryPage takes it.
	 */
	@Override
	public long getEndIndex() {
		return (long) page * rows;
	}

	@Override
	public String getSearchParam(String key) {
		if (StringUtils.isEmpty(queryKey, true)) {
			return null;
		}
		return new JSONObject(queryKey).optString(key, null);
	}
}
