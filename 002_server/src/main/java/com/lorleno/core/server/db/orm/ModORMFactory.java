/*
 * Each call constructs a new ModORMImpl over the given connection and bean; nothing is cached.
 */
package com.lorleno.core.server.db.orm;

import com.lorleno.core.orm.exception.ORMException;
import com.lorleno.core.orm.exception.ORMNotDBTableException;
import com.lorleno.core.utils.plain.ModBean;

import java.sql.Connection;

public  class ModORMFactory{
	
	public static ModORMImpl instance(Connection conn, ModBean modiBean)
			throws ORMNotDBTableException, ORMException {
		return new ModORMImpl(conn,modiBean);
	}
}
