/*
 * Carries out table maintenance for DBTable classes over one JDBC connection, using MySQL
 * statements such as SHOW TABLES LIKE and INFORMATION_SCHEMA with DATABASE(). getInstance makes a
 * new instance per call and binds the connection. autoUpdateTable, updateTable and createTable
 * first test existence with valiTableExist. Creating runs the create SQL from BaseDBTable, and
 * updating adds the missing columns with ALTER TABLE. Both then upsert a row in the ORMDBTable
 * registry, keyed by MD5Of(table name) and carrying a version number, and autoUpdateAllTables and
 * autoUpdateTable compare that version with the annotation's.
 */
package com.lorleno.core.server.db.orm;

import com.lorleno.core.orm.ORM;
import com.lorleno.core.orm.TableUtil;
import com.lorleno.core.orm.exception.ORMException;
import com.lorleno.core.orm.exception.ORMNotDBTableException;
import com.lorleno.core.utils.plain.BeanUtils;
import com.lorleno.core.utils.plain.UUIDUtils;
import com.lorleno.core.utils.plain.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class  BaseTableUtil implements TableUtil {
	
	private BaseTableUtil() {
	}

	private Connection connection;
	private Object lock=new Object();
	
	private Connection getConnection() {
		return connection;
	}

	/**
	 * Every path ends by assigning the given connection. When an open one is already held, it
	 * first waits up to one second on lock.
	 */
	private void setConnection(Connection connection) {
		try {
			if (this.connection != null && !this.connection.isClosed()) {
				synchronized (lock) {
					try {
						lock.wait(1000);
					} catch (InterruptedException e) {
					}
				}
			} else {
				this.connection = connection;
			}
		} catch (SQLException e) {
			Log.getLog(getClass()).e(e);
		}
		this.connection = connection;
	}

	public static TableUtil getInstance(Connection conn) {
		BaseTableUtil u = new BaseTableUtil();
		u.setConnection(conn);
		return u;
	}

	public void createTable(Class<?> c) throws ORMException {
		PreparedStatement ps = null;
		try {
			BaseDBTable param = BaseDBTable.getInstance(c);
			try {
				// An existing table is left as is, and no registry row is written for it.
				if (valiTableExist(param.getTableName())) {
				} else {
					ps = getConnection().prepareStatement(param.getCreateTableSql());
					ps.execute();
					// 登记到系统
					insertORMDBTable(param);
				}
			} catch (SQLException e) {
				throw new ORMException(e);
			}
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	

	@Override
    public void createMiddleTable(Class<?> c, Class<?> childClass) throws ORMException {
        List<String> tableNames = getMiddleTableNames(c, childClass);
        boolean exists = false;
        // All orders are checked; if any of them exists, no table is created.
        for (String s : tableNames) {
            if (valiTableExist(s)) {
                exists = true;
            }
        }
        if (!exists) {
            PreparedStatement ps = null;
            try {
                // The new table takes the first name order and has two 16-byte binary columns with
                // an index on C1.
                String sql = "create table " + tableNames.get(0) + " (C1 binary(16),C2 binary(16),"
                        + "KEY `idx_s_info12_bs_gis12_c1` (`C1`) ) ";
                ps = getConnection().prepareStatement(sql);
                ps.execute();
            } catch (SQLException e) {
                throw new ORMException(e);
            } finally {
				if (ps != null) {
					try {
						ps.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
            }
        }
    }
	
	// 中间表名：两表名各取后6位，按两种顺序拼接（两种相同时只取一个）
	public static List<String> getMiddleTableNames(Class<?> c,Class<?> childClass) throws ORMNotDBTableException {
        List<String> names = new ArrayList<String>();
        String name = "";
        String mainTableName = BaseDBTable.getInstance(c).getTableName();
        String otherTableName = BaseDBTable.getInstance(childClass).getTableName();
        mainTableName = mainTableName.length() > 6 ? mainTableName.substring(mainTableName.length() - 6) : mainTableName;
        otherTableName = otherTableName.length() > 6 ? otherTableName.substring(otherTableName.length() - 6) : otherTableName;
        int size = mainTableName.length() + otherTableName.length();
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                name = mainTableName + size + "_" + otherTableName + size;
            } else {
                name = otherTableName + size + "_" + mainTableName + size;
            }
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

	/**
	 * Upserts the registry row: the version is 1 when no row has the MD5Of(name) id, otherwise the
	 * stored version plus one. It commits conn, so any earlier uncommitted work on that connection
	 * is committed too.
	 */
	private void insertORMDBTable(BaseDBTable t) throws ORMNotDBTableException, ORMException, SQLException{
		Connection conn = getConnection();
		ORM<ORMDBTable> orm = ORMFactory.instance(conn, ORMDBTable.class);
		ORMDBTable sdt = new ORMDBTable();
		sdt.setClassUrl(t.getTableClass().getName());
		sdt.setName(t.getTableName());
		sdt.setRecid(UUIDUtils.MD5Of(sdt.getName()));
		ORMDBTable sdt2 = orm.find(UUIDUtils.MD5Of(sdt.getName()));
		if (sdt2 == null) {
			sdt.setVersion(1);
			orm.insert(sdt);
			conn.commit();
		} else {
			int oldVersion = sdt2.getVersion();
			sdt.setVersion(oldVersion + 1);
			orm.update(sdt);
			conn.commit();
		}
	}
	
	@Override
	public void updateTable(Class<?> c) throws ORMException {
		BaseDBTable param = BaseDBTable.getInstance(c);
		if (valiTableExist(param.getTableName())) {

			try {
				PreparedStatement pre = getConnection().prepareStatement(
						"SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? AND TABLE_SCHEMA = DATABASE()");
				List<String> oldColumn = new ArrayList<String>();
				List<Field> newColumn = new ArrayList<Field>();
				try {
					pre.setString(1, param.getTableName());
					ResultSet rs = pre.executeQuery();
					try {
						while (rs.next()) {
							oldColumn.add(rs.getString(1));
						}
					} finally {
						rs.close();
					}
				} finally {
					pre.close();
				}
				Field[] fields = BeanUtils.getAllFields_Cache(c);
				List<Field> oldFields = new ArrayList<Field>();
				for (Field field : fields) {
					if (field.getName().contains("$")) {
						continue;
					}
					BaseDBColumn column = BaseDBColumn.getInstance(field);
					if (column.isMapping()&&!Collection.class.isAssignableFrom(field.getType())) {
						if (!Modifier.isStatic(field.getModifiers())) {
							String columnName = column.getColumnName();
							// A column counts as present under its exact name or its upper-case
							// form.
							if (oldColumn.contains(columnName) || oldColumn.contains(columnName.toUpperCase())) {
								oldFields.add(field);
							} else {
								newColumn.add(field);
							}
						}
					}
				}
				if (!newColumn.isEmpty()) {
					StringBuilder sql = new StringBuilder();
					sql.append("ALTER TABLE ");
					sql.append(param.getTableName());
					// For fields a and b this gives "ALTER TABLE T ADD  a A, \n ADD  b B".
					for (int i = 0; i < newColumn.size(); i++) {
						sql.append(" ADD ");
						BaseDBColumn column = BaseDBColumn.getInstance(newColumn.get(i));
						String columnName = column.getColumnName();
						String columnType = column.getColumnType();
						sql.append(" ");
						sql.append(columnName);
						sql.append(" ");
						sql.append(columnType);
						if (i != newColumn.size() - 1) {
							sql.append(", \n");
						}
					}
					Statement stat = getConnection().createStatement();
					try {
						stat.execute(sql.toString());
					} finally {
						stat.close();
					}
					insertORMDBTable(param);
				}
			} catch (SQLException e) {
				throw new ORMException(e);
			}
		} else {
			// 表不存在则根据 class 创建表
			createTable(c);
		}
	}
	
	/**
	 * Walks every registry row; classes that the context class loader cannot load are logged and
	 * skipped. A missing table is created, and an existing one is upgraded only when the
	 * annotation version exceeds the stored version.
	 */
	public void autoUpdateAllTables() throws ORMException{
		ORM<ORMDBTable> orm=ORMFactory.instance(getConnection(), ORMDBTable.class);
		List<ORMDBTable> tables =orm.getAll();
		for(ORMDBTable t:tables){
			Class<?> c;
			try {
				c = Class.forName(t.getClassUrl(),true,Thread.currentThread().getContextClassLoader());
			} catch (ClassNotFoundException e) {
				Log.getLog(this).w(e);
				continue;
			}
			if(!valiTableExist(t.getName())){
				createTable(c);
				continue;
			}
			if(BaseDBTable.getInstance(c).getDBTable().version()>t.getVersion()){
				updateTable(c);
			}
		}
	}
	
	@Override
    public void autoUpdateTable(Class<?> c) throws ORMException{
		BaseDBTable param = BaseDBTable.getInstance(c);
		if(!valiTableExist(param.getTableName())){
			createTable(c);
		}else{
			if(param.getDBTable().version()>0){
				ORM<ORMDBTable> orm=ORMFactory.instance(getConnection(), ORMDBTable.class);
				ORMDBTable table = orm.find(UUIDUtils.MD5Of(param.getTableName()));
				if(table==null){
					table = new ORMDBTable(c);
					orm.insert(table);
					updateTable(c);
				}else{
					if(param.getDBTable().version()>table.getVersion()){
						updateTable(c);
					}
				}
			}
		}
	}
	
	@Override
    public boolean valiTableExist(String tableName) throws ORMException{
		boolean isExist=false;
		try {
			PreparedStatement pre = getConnection().prepareStatement("SHOW TABLES LIKE ?");
			try {
				pre.setString(1, tableName);
				ResultSet rs = pre.executeQuery();
				try {
					isExist = rs.next();
				} finally {
					rs.close();
				}
			} finally {
				pre.close();
			}
		} catch (SQLException e) {
			throw new ORMException(e);
		}
		return isExist;
	}
}
