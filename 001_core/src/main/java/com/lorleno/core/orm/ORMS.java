package com.lorleno.core.orm;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * 对象关系映射操作
 */
public interface ORMS {

	/**
	 * 执行原生SQL查询语句
	 * 
	 * @param sql
	 * @param params
	 * @param dataset
	 */
	public <D> List<D> queryRaw(String sql, Object[] params, ICallBack<D> dataset) throws SQLException, InstantiationException,
			IllegalAccessException;

	/**
	 * 分页SQL查询
	 * 
	 * @param sql
	 * @param page
	 * @param size
	 * @param params
	 * @param dataset
	 */
	public <D> List<D> queryRaw(String sql, long page, long size, Object[] params, ICallBack<D> dataset)
			throws SQLException, InstantiationException, IllegalAccessException;

	/**
	 * 执行原生SQL语句，获得第一条数据。
	 * 
	 * @param sql
	 * @param params
	 * @param dataset
	 */
	public <D> D queryRawFirst(String sql, Object[] params, ICallBack<D> dataset) throws SQLException, InstantiationException,
			IllegalAccessException;

	/**
	 * 执行原生SQL语句
	 * 
	 * @param sql
	 * @param params
	 */
	public int modifyRaw(String sql, Object... params) throws SQLException;

	/**
	 * 执行原生删除SQL语句
	 * 
	 * @param sql
	 * @param params
	 */
	public int deleteRaw(String sql, Object... params) throws SQLException;

	/**
	 * 获取PreparedStatement
	 * 
	 * @param sql
	 */
	public PreparedStatement getPrepareStatement(String sql) throws SQLException;

	/**
	 * 数据结果集回调，从RsAccessor中取出一行数据
	 */
	public static interface ICallBack<D> {

		public D get(RsAccessor rs) throws SQLException;
	}

}
