package com.lorleno.core.server.web.modules.list;

import com.lorleno.core.server.web.modules.list.intf.IPagingKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Paging key plus the where clause and its parameters, built by SimpleListPage for IPagingService.
 */
public class PrivateKey {
	private final IPagingKey pagingKey;
	private String sql;
	private List<Object> params = new ArrayList<Object>();

	public PrivateKey(IPagingKey pagingKey) {
		this.pagingKey = pagingKey;
	}

	public IPagingKey getPagingKey() {
		return pagingKey;
	}

	/**
	 * Where clause with ? placeholders, without order or limit.
	 */
	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public List<Object> getParams() {
		return params;
	}

	public void setParams(List<Object> params) {
		this.params = params;
	}
}
