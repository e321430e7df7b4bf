package com.lorleno.core.orm;

import com.lorleno.core.orm.exception.ORMException;

/**
 * 表基础工具
 */
public interface TableUtil {

	/**
	 * 根据Class字段创建数据库表
	 * 
	 * @param table
	 */
	public void createTable(Class<?> table) throws ORMException;

	/**
	 * <pre>
	 * 此方法建议慎用
	 * 更新某个Class对应的表结构至此Class字段结构。
	 * 建议在升级前将数据库备份。
	 * </pre>
	 * 
	 * @param table
	 */
	public void updateTable(Class<?> table) throws ORMException;

	/**
	 * 自动扫描更新所有的数据库表字段。
	 */
	public void autoUpdateAllTables() throws ORMException;

	/**
	 * 自动更新指定Class对应的数据库表字段
	 * 
	 * @param table
	 */
	public void autoUpdateTable(Class<?> table) throws ORMException;

	/**
	 * 测试表是否存在
	 * 
	 * @param tableName
	 */
	public boolean valiTableExist(String tableName) throws ORMException;

	/**
	 * 构建 class1table 和 class2table之间的多对多关系表。
	 * 
	 * @param class1table
	 * @param class2table
	 */
	public void createMiddleTable(Class<?> class1table, Class<?> class2table) throws ORMException;
}
