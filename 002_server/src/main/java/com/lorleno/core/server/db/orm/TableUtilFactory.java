package com.lorleno.core.server.db.orm;

import com.lorleno.core.orm.TableUtil;

import java.sql.Connection;

/**
 * 创建数据表操作的实用方法工厂
 * 
 */
public abstract class TableUtilFactory {

	/**
	 * 连接指定的数据库
	 * <br>
	 * 例如：TableUtil tt = TableUtilFactory.instance(conn);<br>
	 * @param conn 数据库连接
	 * @return TableUtil
	 */
	public static <T> TableUtil instance(Connection conn) {
		// All construction is delegated to BaseTableUtil.getInstance for the given connection.
		return BaseTableUtil.getInstance(conn);
	}
}
