/*
 * Declares ORM operations on ModBean records whose table name and primary-key column come with
 * each call, plus delete by bean and table creation.
 */
package com.lorleno.core.server.db.orm;

import com.lorleno.core.orm.ORM;
import com.lorleno.core.orm.exception.ORMException;
import com.lorleno.core.utils.plain.ModBean;

import java.util.List;
import java.util.UUID;

public interface ModORM extends ORM<ModBean> {
		
	List<ModBean> getAll(String tableName) throws ORMException;

	ModBean find(String tableName, UUID recid, String primaryKeyName) ;

	ModBean find(String tableName, String recid, String primaryKeyName) throws ORMException;

	int delete(ModBean modiBean) throws ORMException;

	void createTable() throws ORMException;

}
