package com.lorleno.core.orm;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 数据库池
 */
public interface IDBPool {

	/**
	 * 获取数据库连接
	 */
	public Connection getConnection() throws SQLException;

}
