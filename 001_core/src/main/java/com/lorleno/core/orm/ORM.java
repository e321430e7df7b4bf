package com.lorleno.core.orm;

import com.lorleno.core.orm.exception.ORMException;

import java.util.List;
import java.util.UUID;

/**
 * 对象关系映射操作
 * 
 * @param <T>
 */
public interface ORM<T> extends ORMS {

	/**
	 * 数据表新增行操作
	 * 
	 * @param table
	 * @return 返回影响行数，大于0即为新增成功。
	 */
	public int insert(T table) throws ORMException;

	/**
	 * 删除主键为uuid的记录
	 * 
	 * @param uuid
	 */
	public int delete(String uuid) throws ORMException;

	/**
	 * 删除主键为uuid的记录
	 * 
	 * @param uuid
	 */
	public int delete(UUID uuid) throws ORMException;

	/**
	 * 按条件删除数据库表
	 * 
	 * @param where
	 * @param params
	 */
	public int delete(String where, Object... params) throws ORMException;

	/**
	 * 更新表记录
	 * 
	 * @param table
	 */
	public int update(T table) throws ORMException;

	/**
	 * 按条件更新表。 建议不要更新主键recid、或关联外键数据。
	 * 
	 * @param modify
	 *            更新语句
	 * @param params
	 *            参数
	 */
	public int update(String modify, Object... params) throws ORMException;

	/**
	 * 查找指定recid即可获得数据<br>
	 * 
	 * @param recid
	 */
	public T find(String recid);

	/**
	 * 查找指定uuid即可获得数据<br>
	 * 
	 * @param uuid
	 */
	public T find(UUID uuid);

	/**
	 * 获取所有的数据， 请注意，该方法适用于少数数据获取。 如无限制查询，内存可能溢出。
	 */
	public List<T> getAll() throws ORMException;

	/**
	 * 执行查询语句，where后面 和 其余的命名条件。<br>
	 * 
	 * @param where
	 *            查询条件
	 * @param params
	 *            条件语句中参数
	 */
	public List<T> query(String where, Object... params) throws ORMException;

	/**
	 * 分页查询。
	 * 
	 * @param where
	 *            查询条件
	 * @param page
	 *            从第几页开始
	 * @param size
	 *            当前页数量
	 * @param params
	 *            参数
	 */
	public List<T> queryPage(String where, long page, long size, Object... params) throws ORMException;

	/**
	 * 查询第一行数据
	 * 
	 * @param where
	 * @param params
	 */
	public T queryFirst(String where, Object... params) throws ORMException;

	/**
	 * 根据条件，查询记录数量
	 */
	public int queryRow(String where, Object... params) throws ORMException;
}
