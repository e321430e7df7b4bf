/*
 * Service contract that rewrites the recid field of paged result rows against the given columns
 * and returns the rows as an array of the element class.
 */
package com.lorleno.core.server.web.service;

import com.lorleno.core.server.web.modules.list.intf.IColumn;
import com.lorleno.core.service.Service;

import java.util.List;

@Service(impl = "com.lorleno.core.server.web.service.impl.SimplePageServiceImpl")
public interface ISimplePageService {

	/**
	 * 处理分页结果中的recid字段,以便前台判断是否有Operation列
	 */
	public <T> T[] changePagingResultRecidField(Class<T> clazz,
			List<T> pagingResultList, List<IColumn> columns);
}
