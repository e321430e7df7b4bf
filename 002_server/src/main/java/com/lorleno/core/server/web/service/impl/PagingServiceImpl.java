/*
 * Runs one paged query for an entity class and returns the rows with a total count. It opens a
 * connection through ServiceUtil and builds an ORM for the class with ORMFactory. The base SQL and
 * parameters come from PrivateKey, and the range and ordering come from its paging key. ORM errors
 * are printed, not thrown, so the caller then gets a PagingResult whose total and list were never
 * set.
 */
package com.lorleno.core.server.web.service.impl;

import com.lorleno.core.orm.ORM;
import com.lorleno.core.orm.exception.ORMException;
import com.lorleno.core.orm.exception.ORMNotDBTableException;
import com.lorleno.core.server.db.orm.ORMFactory;
import com.lorleno.core.server.service.ServiceUtil;
import com.lorleno.core.server.web.modules.list.PagingResult;
import com.lorleno.core.server.web.modules.list.PrivateKey;
import com.lorleno.core.server.web.service.IPagingService;
import com.lorleno.core.utils.plain.StringUtils;

import java.sql.Connection;
import java.util.List;

/**
 * 分页查询实现类
 * 
 */
public class PagingServiceImpl implements IPagingService {

	@Override
	public <T> PagingResult<T> pagingQuery(Class<T> clazz, PrivateKey privateKey) {
		PagingResult<T> result = new PagingResult<T>();
		
		Connection connection = null;
		
		try {
			connection = ServiceUtil.getInstance().getConnection();
			
			ORM<T> orm = ORMFactory.instance(connection, clazz);
			
			String sql = "";
			List<T> list = null;
			int total = 0;
			
			long startIndex = privateKey.getPagingKey().getStartIndex(); 
			long endIndex = privateKey.getPagingKey().getEndIndex();
			// Without a sort column the rows come in the database's order; an order without a
			// sort is ignored, and a sort without an order is ascending.
			String sort = privateKey.getPagingKey().getSort();
			// For example, sort "name" with order "desc" gives " order by name desc", and sort
			// "name" with an empty order gives " order by name ".
			String orderBy = StringUtils.isEmpty(sort, true) ? "" : " order by " + sort + " "
					+ (StringUtils.isEmpty(privateKey.getPagingKey().getOrder(), true) ? "" : privateKey.getPagingKey().getOrder());
			
			// Both branches build the same SQL and differ only in their arguments; with no query
			// key and no params an empty argument array is passed.
			if(StringUtils.isEmpty(privateKey.getPagingKey().getQueryKey(), true) 
					&& privateKey.getParams().isEmpty()){
				//所有的查询
				sql = privateKey.getSql() + orderBy;
				list = orm.queryPage(sql, startIndex, endIndex, new Object[0]);
				// The count uses the base SQL without the order by clause, so the total covers
				// every matching row, not just this page.
				total = orm.queryRow(privateKey.getSql(), new Object[0]);
			}else{
				//条件查询
				sql = privateKey.getSql() + orderBy;
				list = orm.queryPage(sql, startIndex, endIndex, privateKey.getParams().toArray());
				total = orm.queryRow(privateKey.getSql(), privateKey.getParams().toArray());
			}
			
			// Total and list are set only when both queries succeed.
			result.setTotal(total);
			result.setList(list);
		} catch (ORMNotDBTableException e) {
			e.printStackTrace();
		} catch (ORMException e) {
			e.printStackTrace();
		}
		
		return result;
	}

}
