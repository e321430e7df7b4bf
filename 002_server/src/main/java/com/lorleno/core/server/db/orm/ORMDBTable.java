/*
 * Records one annotated table class: its table name, declared version, class name, and a key
 * derived as the MD5-based UUID of the name. It is itself marked @DBTable with guid as the primary
 * key, so it can be stored through the same ORM.
 */
package com.lorleno.core.server.db.orm;

import com.lorleno.core.orm.DBColumn;
import com.lorleno.core.orm.DBTable;
import com.lorleno.core.orm.exception.ORMNotDBTableException;
import com.lorleno.core.utils.plain.UUIDUtils;

import java.util.UUID;

@DBTable
public class ORMDBTable {
	@DBColumn(primaryId =  true)
	private String guid;
	private String name;
	private int version;
	/**
	 * 此表的类路径
	 */
	private String classUrl;
	
	public ORMDBTable() {
		
	}
	
	public ORMDBTable(Class<?> c) throws ORMNotDBTableException{
		BaseDBTable param = BaseDBTable.getInstance(c);
		this.setClassUrl(c.getName());
		this.setName(param.getTableName());
		this.setRecid(UUIDUtils.MD5Of(this.getName()));
		this.setVersion(param.getDBTable().version());
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		this.initRecid();
	}
	
	
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getRecid() {
		this.initRecid();
		return guid;
	}

	/**
	 * guid is derived from name only while it is still null, so later name changes keep the old
	 * key; setName("a") then setName("b") leaves the key from "a".
	 */
	private void initRecid() {
		if(guid == null) {
			guid = UUIDUtils.MD5Of(name).toString();
		}
	}

	public void setRecid(UUID recid) {
		guid = recid.toString();
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
			this.guid = guid;
	}

	public String getClassUrl() {
		return classUrl;
	}

	public void setClassUrl(String classUrl) {
		this.classUrl = classUrl;
	}
	
}
