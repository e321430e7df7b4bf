package com.lorleno.core.server.web.modules.list;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of rows plus the total row count; ListPage writes it as {"rows":[...],"total":n}.
 */
public class PagingResult<T> {
	private List<T> list = new ArrayList<T>();
	private int total;

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
