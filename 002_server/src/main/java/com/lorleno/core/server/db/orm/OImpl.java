/*
 * Holds one JDBC connection for subclasses, which read it through the protected getter.
 */
package com.lorleno.core.server.db.orm;

import java.sql.Connection;

/**
 * 保存数据库连接的基础实现，各类orm都可继承此类
 * 
 * 
 */
class OImpl{
	private Connection conn;

	public OImpl(Connection conn) {
		this.conn = conn;
	}

	protected Connection getConnection() {
		return conn;
	}

}
