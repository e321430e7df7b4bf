/*
 * Maps one bean class to a database table over a JDBC connection and provides insert, update,
 * delete, find and query operations on it. The constructor looks up the table description for the
 * class and asks it to create and update the table before any other call runs. When the table has
 * child classes, each parent/child class pair is linked through a middle table whose columns C1
 * and C2 hold the parent and child primary ids as bytes. Insert and update write child rows
 * through another ORM from ORMFactory, while find and list queries read the C2 ids back and load
 * each child. Update adds a version condition when the bean class directly implements
 * AutoVersionControl.
 */
package com.lorleno.core.server.db.orm;

import com.lorleno.core.orm.AutoVersionControl;
import com.lorleno.core.orm.DBColumn;
import com.lorleno.core.orm.ORM;
import com.lorleno.core.orm.TableUtil;
import com.lorleno.core.orm.exception.ORMException;
import com.lorleno.core.orm.exception.ORMNotDBTableException;
import com.lorleno.core.orm.exception.VersionFieldTypeException;
import com.lorleno.core.utils.TypeArgFinder;
import com.lorleno.core.utils.plain.BeanUtils;
import com.lorleno.core.utils.plain.UUIDUtils;
import com.lorleno.core.utils.plain.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class ORMImpl<T> extends ORMSImpl implements ORM<T> {
	/**
	 * Table description looked up from the bean class; it supplies the SQL texts, column mappings,
	 * primary id column and child classes used by the operations below.
	 */
	private final BaseDBTable table;
	/**
	 * Concrete bean class, used to create result objects, to find child fields and to read version
	 * data by reflection.
	 */
	private final Class<T> beanClass;

	/**
	 * 自动创建表 检查表结构，更新表结构
	 */
	public ORMImpl(java.sql.Connection conn, Class<T> c)
			throws ORMNotDBTableException, ORMException {
		super(conn);
		this.beanClass = c;
		this.table = BaseDBTable.getInstance(c);
		// Creation is requested before the structure update, both on the given connection; an
		// exception from either aborts construction.
		table.autoCreateTable(conn);
		table.updateTable(conn);
	}

	/**
	 * With a column, the value is formatted by that column; with a null column it falls back to
	 * the inherited single-argument getParam.
	 */
	private Object getParam(Object v, BaseDBColumn col) {
		if (col == null) {
			return getParam(v);
		}
		return col.getFormatObj(v);
	}

	/**
	 * 保存
	 */
	@Override
	public int insert(T t) throws ORMException {
		int row = 0;
		try {
			// The statement is bound from the mapped fields of t in table order before the insert
			// runs.
			java.sql.PreparedStatement ps = this.getPrepareStatement(
					table.getInsertSql(), t);
			try {
				row = ps.executeUpdate();
			} finally {
				ps.close();
			}

			// Children are handled after the parent row is written. For each child class the
			// middle table is created if needed, then each child object found on t is stored and
			// linked.
			if (table.hasChild()) {
				List<Class<?>> classes = table.getChildClasses();
				for (Class<?> cls : classes) {
					table.autoCreateMiddleTable(beanClass, cls,
							this.getConnection());
					List<Object> objList = getChildObj(beanClass, cls, t);
					for (Object childObj : objList) {
						insertChildData(childObj, t);
					}
				}
			}
		} catch (SQLException e) {
			throw new ORMException(e);
		} catch (IllegalArgumentException e) {
			// Reflection errors while reading child fields are printed and not rethrown, so the
			// method still returns the parent row count.
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return row;
	}

	private TableUtil getTableUtil() {
		return BaseTableUtil.getInstance(this.getConnection());
	}

	/**
	 * Candidate middle table names come from BaseTableUtil for the two classes, and only names
	 * whose table exists are appended, each followed by its opening column list. Example: with one
	 * existing table M the text is insert into M(C1,C2) values (?,?).
	 */
	private String getInsertSql(Object childObj, T t) throws ORMException {
		StringBuilder sb = new StringBuilder("insert into ");

		TableUtil btu = getTableUtil();
		List<String> tableNameList = BaseTableUtil.getMiddleTableNames(
				t.getClass(), childObj.getClass());
		for (String middleTableName : tableNameList) {
			if (btu.valiTableExist(middleTableName)) {
				sb.append(middleTableName + "(C1,C2");
			}
		}

		sb.append(") values (?,?)");
		return sb.toString();
	}

	private void insertChildData(Object childObj, T t) throws ORMException,
			IllegalArgumentException, IllegalAccessException {
		// The child row is written to its own table first (updated when it is already stored),
		// then the middle table gets parent id in C1 and child id in C2.
		ORM orm = ORMFactory.instance(this.getConnection(),
				childObj.getClass());
		if (orm.insert(childObj) == 0)
			orm.update(childObj);
		java.sql.PreparedStatement ps = null;

		String sql = getInsertSql(childObj, t);
		try {
			ps = this.getConnection().prepareStatement(sql);
			// Both ids go through toIdBytes, so the link columns get the byte form whether the
			// primary id field holds a UUID, a UUID string or bytes.
			ps.setObject(1, toIdBytes(getIdValue(t)));
			ps.setObject(2, toIdBytes(getIdValue(childObj)));
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new ORMException(e);
		} finally {
			if (ps != null)
				try {
					ps.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
		}
	}

	/**
	 * A UUID is converted to bytes, a String is parsed as a UUID first (UUID.fromString throws
	 * IllegalArgumentException on a malformed string), byte arrays pass through unchanged, and
	 * anything else, including null, throws ORMException.
	 */
	private Object toIdBytes(Object idValue) throws ORMException {
		if (idValue instanceof UUID) {
			return UUIDUtils.getBytes((UUID) idValue);
		} else if (idValue instanceof String) {
			return UUIDUtils.getBytes(UUID.fromString((String) idValue));
		} else if (idValue instanceof byte[] || idValue instanceof Byte[]) {
			return idValue;
		} else {
			throw new ORMException("主键必须为uuid或uuid的String形式");
		}

	}

	/**
	 * Scans all fields of the parent class and returns at the first non-null field that matches
	 * cls. A field whose declared type can hold cls yields that one object; a List or Set field
	 * whose element type can hold cls yields all its elements. An empty result means no child of
	 * that class is set.
	 */
	private List<Object> getChildObj(Class<T> parentClass, Class<?> cls, T t)
			throws ORMException, IllegalArgumentException,
			IllegalAccessException {
		Field[] fields = BeanUtils.getAllFields_Cache(parentClass);
		List<Object> objList = new ArrayList<Object>();
		for (Field f : fields) {
			f.setAccessible(true);
			if (f.get(t) == null)
				continue;
			if (f.getType().isAssignableFrom(cls)) {
				try {
					objList.add(f.get(t));
					return objList;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} else if (List.class.isAssignableFrom(f.getType())) {
				// getFieldClass reads the generic element type, so a field declared List<X>
				// matches when cls is X or a subtype of X.
				if (getFieldClass(f).isAssignableFrom(cls)) {
					objList.addAll((Collection<?>) f.get(t));
					return objList;
				}
			} else if (Set.class.isAssignableFrom(f.getType())) {
				if (getFieldClass(f).isAssignableFrom(cls)) {
					objList.addAll((Collection<?>) f.get(t));
					return objList;
				}
			}
		}
		return objList;
	}

	/**
	 * Returns the element type for List and Set fields and the declared type for other fields; Map
	 * fields and arrays of reference types are rejected with ORMException.
	 */
	public static Class<?> getFieldClass(Field field) throws ORMException {
		Class<?> clazz = null;

		if (List.class.isAssignableFrom(field.getType())) {
			clazz = TypeArgFinder.getFieldClassGenricType(field);
		} else if (Set.class.isAssignableFrom(field.getType())) {
			clazz = TypeArgFinder.getFieldClassGenricType(field);
		} else if (Map.class.isAssignableFrom(field.getType())) {
			throw new ORMException("集合不能是MAP");
		} else if (Object[].class.isAssignableFrom(field.getType())) {
			throw new ORMException("集合不能是Object");
		} else {
			clazz = field.getType();
		}

		return clazz;
	}

	/**
	 * 返回PreparedStatement
	 */
	private java.sql.PreparedStatement getPrepareStatement(String sql, T t)
			throws SQLException {
		// The base statement comes from the inherited single-argument getPrepareStatement; the
		// i-th mapped column is then bound at index i+1.
		java.sql.PreparedStatement ps = this.getPrepareStatement(sql);

		for (int i = 0; i < table.getMappingFields().size(); i++) {
			try {
				BaseDBColumn col = table.getMappingFields()
						.get(i);
				// Columns whose DBColumn annotation has date() true hold a long millisecond value
				// in the bean and are bound as a Timestamp; all others are formatted through their
				// column.
				if (col.getField().getAnnotation(DBColumn.class) != null
						&& col.getField().getAnnotation(DBColumn.class).date()) {
					long longDate = (Long) col.getField().get(t);
					java.sql.Timestamp tsDate = new java.sql.Timestamp(longDate);

					ps.setTimestamp((i + 1), tsDate);
				} else {
					ps.setObject(i + 1,
							getParam(col.getField().get(t), col));
				}
			} catch (Exception e) {
				// A failure on one column is logged and the loop goes on with the next, so that
				// parameter is left unbound.
				Log.getLog(getClass()).e(e);
			}
		}

		// The id placeholder follows the mapped columns: with 5 mapped columns the primary id is
		// bound at index 6.
		if (sql.startsWith("update")) {
			// 组装最后一个字符,primaryKEy,即查询条件
			BaseDBColumn parmaryId = table.getParmaryId();
			try {
				ps.setObject(
						table.getMappingFields().size() + 1,
						getParam(parmaryId.getField().get(t),
								parmaryId));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return ps;
	}

	@Override
	public int update(T t) throws ORMException {
		// The start value is replaced by the executeUpdate count whenever the statement runs.
		int row = 1;
		try {
			StringBuilder sql = new StringBuilder(table.getUpdateSqlByPID());

			// 若是更新操作 则判断当前entity是否实现了版本控制接口
			if (judgeInterface()) {
				row--;
				// Example: with version field ver holding 3, the SQL gains " and ver = 3".
				sql.append(getVerSql(t));
			}

			java.sql.PreparedStatement ps = this.getPrepareStatement(
					sql.toString(), t);
			try {
				// 如果row返回0的话，说明当前entity实现了版本控制接口，更新之前，版本不一致
				row = ps.executeUpdate();

				// A zero count is turned into an exception, so a caller never receives 0 from a
				// statement that ran.
				if (row == 0) {
					throw new ORMException("更新失败，可能版本不一致或者sql错误");
				}

			} finally {
				ps.close();
			}

			if (table.hasChild()) {
				List<Class<?>> classes = table.getChildClasses();
				for (Class<?> cls : classes) {
					List<Object> objList = getChildObj(beanClass, cls, t);

					// Link rows for this parent are cleared and rebuilt from the current child
					// fields. Each child goes through insertChildData again, which also inserts
					// the child row itself or updates it when it is already stored.
					table.autoCreateMiddleTable(beanClass, cls,
							this.getConnection());
					// The parent id is cast to byte[] here, so this path expects a primary id
					// column that formats to bytes.
					deleteMiddleData(
							UUIDUtils.getUUID((byte[]) getIdValue(t)), cls);
					for (Object childObj : objList) {
						updateChildData(childObj, t);
					}
				}
			}

		} catch (SQLException e) {
			throw new ORMException(e);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return row;
	}

	/**
	 * Looks up the table description of the object's own class, so it works for child objects as
	 * well as for T. The raw id field value is formatted through the id column; null is returned
	 * when that class has no primary id column.
	 */
	private Object getIdValue(Object t) throws IllegalArgumentException,
			IllegalAccessException, ORMNotDBTableException {
		BaseDBTable table = BaseDBTable.getInstance(t.getClass());
		BaseDBColumn col = table.getParmaryId();
		if (col != null) {
			return col.getFormatObj(col.getField().get(t));
		}
		return null;
	}

	/**
	 * Relinking reuses the insert path; the caller has already deleted this parent's link rows for
	 * the class.
	 */
	private void updateChildData(Object childObj, T t)
			throws IllegalArgumentException, IllegalAccessException,
			ORMException {
		insertChildData(childObj, t);
	}

	/**
	 * The version value is written into the SQL text rather than bound, which keeps the primary id
	 * placeholder at mapped-column count plus one.
	 */
	private String getVerSql(T t) {
		// 获得版本控制字段
		String valiWord = getValidateWord(t);

		// 获得实体中的当前版本变量的值
		Object value = getEntityVW(t, valiWord);

		StringBuilder verSql = new StringBuilder(" and ");
		verSql.append(valiWord).append(" = ").append(value);

		return verSql.toString();
	}

	@Override
	public int delete(String recid) throws ORMException {
		// recid must be in UUID form; UUID.fromString throws IllegalArgumentException otherwise.
		return delete(UUID.fromString(recid));
	}

	@Override
	public T find(String recid) {
		return find(UUID.fromString(recid));
	}

	@Override
	public int delete(UUID recid) throws ORMException {
		int row = 0;
		try {
			String sql = table.getDeleteSqlByPID();

			// This binds recid as a plain argument, unlike the private getPrepareStatement above,
			// which binds bean fields.
			java.sql.PreparedStatement ps = getPreparedStatement(sql, recid);
			try {
				row = ps.executeUpdate();
			} finally {
				ps.close();
			}
			// Only link rows with this record as parent (C1) are removed; the child rows in their
			// own tables are kept.
			if (table.hasChild()) {
				List<Class<?>> classes = table.getChildClasses();
				for (Class<?> cls : classes) {
					table.autoCreateMiddleTable(beanClass, cls,
							this.getConnection());
					deleteMiddleData(recid, cls);
				}
			}
		} catch (SQLException e) {
			throw new ORMException(e);
		}
		return row;
	}

	/**
	 * Deletes link rows whose C1 equals the bytes of recid from each existing middle table between
	 * the bean class and cls; names without a table are skipped.
	 */
	private void deleteMiddleData(UUID recid, Class<?> cls)
			throws SQLException, ORMException {
		TableUtil btu = getTableUtil();
		List<String> tableNameList = BaseTableUtil
				.getMiddleTableNames(beanClass, cls);
		for (String middleTableName : tableNameList) {

			if (btu.valiTableExist(middleTableName)) {
				StringBuilder sb = new StringBuilder("delete from ");
				sb.append(middleTableName).append(" where C1=?");

				java.sql.PreparedStatement ps = getConnection().prepareStatement(
						sb.toString());
				try {
					ps.setObject(1, UUIDUtils.getBytes(recid));
					ps.executeUpdate();
				} finally {
					ps.close();
				}
			}
		}
	}

	@Override
	public T find(UUID recid) {
		try {
			String sql = table.getFindSqlByPID();
			java.sql.PreparedStatement ps = getPreparedStatement(sql, recid);
			try {
				ResultSet rs = ps.executeQuery();
				try {
					if (rs.next()) {
						// The searched recid is passed on, so child lookups use the same id.
						return fillChildObj(this.instanceObject(rs), recid);
					}
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (Exception e) {
			// Any failure is logged and the method returns null, as it does when no row matches.
			Log.getLog(getClass()).e(e);
		}
		return null;
	}

	/**
	 * The primary id column name is found first because, for beans with children, each row's id is
	 * read by that name to load its linked children.
	 */
	private List<T> getList(java.sql.ResultSet rs) throws Exception {
		List<T> list = new ArrayList<T>();
		List<BaseDBColumn> fields = table.getMappingFields();
		String id = "";
		for (BaseDBColumn bc : fields) {
			if (bc.isPaimaryId()) {
				id = bc.getColumnName();
			}
		}

		if (!table.hasChild()) {
			while (rs.next()) {
				T entry = this.instanceObject(rs, fields);
				list.add(entry);
			}
		} else {
			while (rs.next()) {
				T entry = this.instanceObject(rs);
				UUID recid = UUIDUtils
						.getUUID((byte[]) rs.getObject(id));
				entry = fillChildObj(entry, recid);
				list.add(entry);
			}
		}

		return list;
	}

	/**
	 * Needs a no-arg constructor reachable by Class.newInstance. Null column values are skipped,
	 * so the bean keeps its field defaults for them.
	 */
	private T instanceObject(java.sql.ResultSet rs, List<BaseDBColumn> fields)
			throws InstantiationException, IllegalAccessException {
		T t = beanClass.newInstance();
		for (BaseDBColumn f : fields) {

			Object obj = f.getValue(rs);

			if (obj == null) {
				continue;
			}
			f.set(t, obj);
		}
		return t;
	}

	/**
	 * Same mapping as the two-argument form, but it fetches the column list from the table itself.
	 */
	private T instanceObject(java.sql.ResultSet rs)
			throws InstantiationException, IllegalAccessException, SQLException {
		T t = beanClass.newInstance();
		List<BaseDBColumn> fields = table.getMappingFields();
		for (BaseDBColumn f : fields) {

			Object obj = f.getValue(rs);

			if (obj == null) {
				continue;
			}
			f.set(t, obj);
		}

		return t;
	}

	@Override
	public List<T> query(String where, Object... arg) throws ORMException {

		try {
			String sql = table.getQuerySql(where);
			java.sql.PreparedStatement ps = this.getPreparedStatement(sql, arg);
			try {
				ResultSet rs = ps.executeQuery();

				try {
					return getList(rs);
				} catch (Exception e) {
					throw new ORMException(e);
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new ORMException(e);
		}
	}

	@Override
	public List<T> queryPage(String where, long start, long count,
			Object... arg) throws ORMException {
		try {
			// The limit clause takes offset then count, bound after the caller's arguments: with
			// two where arguments, start goes to index 3 and count to index 4.
			String sql = table.getQuerySql(where) + " limit ?,?";
			java.sql.PreparedStatement ps = this.getPreparedStatement(sql, arg);
			ps.setLong(arg.length + 1, start);
			ps.setLong(arg.length + 2, count);
			try {
				ResultSet rs = ps.executeQuery();
				try {
					return getList(rs);
				} catch (Exception e) {
					throw new ORMException(e);
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new ORMException(e);
		}
	}

	@Override
	public T queryFirst(String where, Object... arg) throws ORMException {
		try {
			String sql = table.getQuerySql(where);
			java.sql.PreparedStatement ps = this.getPreparedStatement(sql, arg);
			try {
				ResultSet rs = ps.executeQuery();

				try {
					if (rs.next()) {
						// Only the first row is mapped, and fillChildObj is not called on it.
						return this.instanceObject(rs);
					}
				} catch (Exception e) {
					throw new ORMException(e);
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new ORMException(e);
		}
		return null;
	}

	@Override
	public int queryRow(String where, Object... arg) throws ORMException {
		try {
			String sql = table.getQueryRowSql(where);
			java.sql.PreparedStatement ps = this.getPreparedStatement(sql, arg);
			try {
				ResultSet rs = ps.executeQuery();

				try {
					if (rs.next()) {
						// The count is read from column 1; an empty result returns 0.
						return rs.getInt(1);
					}
				} catch (Exception e) {
					throw new ORMException(e);
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new ORMException(e);
		}
		return 0;
	}

	/**
	 * set is passed to table.getModifySql and arg binds its placeholders; no child or version
	 * handling applies.
	 */
	public int update(String set, Object... arg) throws ORMException {
		try {
			String sql = table.getModifySql(set);

			java.sql.PreparedStatement ps = this.getPreparedStatement(sql, arg);
			try {
				return ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new ORMException(e);
		}
	}

	public int delete(String where, Object... arg) throws ORMException {
		try {
			String sql = table.getDeleteSql(where);

			java.sql.PreparedStatement ps = this.getPreparedStatement(sql, arg);
			try {
				return ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new ORMException(e);
		}
	}

	@Override
	public List<T> getAll() throws ORMException {
		String query = new StringBuilder("select * from ").append(
				table.getTableName()).toString();
		// The full select text is passed as the where argument of query, which hands it to
		// table.getQuerySql.
		return query(query);
	}

	/**
	 * The getter name is get plus the field name with its first letter upper-cased, so field ver
	 * is read by getVer. The field must be declared on the bean class itself with type long; any
	 * failure is printed and yields null.
	 */
	private Object getEntityVW(T t, String versionWord) {

		try {
			Field f = beanClass.getDeclaredField(versionWord);
			if (f.getType() == long.class) {
				StringBuilder sb = new StringBuilder("get");
				sb.append(versionWord.substring(0, 1).toUpperCase()).append(
						versionWord.substring(1, versionWord.length()));
				Method method = beanClass.getMethod(sb.toString(),
						(Class[]) null);
				return method.invoke(t, (Object[]) null);
			} else {
				throw new VersionFieldTypeException("版本字段必修是long类型");
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (VersionFieldTypeException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Calls the public no-arg getVersionWord on the entity; reflection failures are printed and
	 * yield null.
	 */
	private String getValidateWord(T t) {
		try {
			Method method = beanClass
					.getMethod("getVersionWord", (Class[]) null);
			return (String) method.invoke(t, (Object[]) null);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only interfaces the bean class declares directly are checked; one reached through a
	 * superclass or a sub-interface is not found.
	 */
	private boolean judgeInterface() {
		Class<?>[] cs = beanClass.getInterfaces();
		for (Class<?> c : cs) {
			if (c.equals(AutoVersionControl.class)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For each child class and each existing middle table, reads the C2 ids linked to recid, loads
	 * each child through that class's ORM and assigns the found objects with setObjectValue. Ids
	 * with no stored child are dropped, and a class with no found children leaves the bean's
	 * fields unchanged. uuids is cleared after each table so ids do not carry over to the next
	 * table.
	 */
	private T fillChildObj(T t, UUID recid) throws ORMException, SQLException,
			IllegalArgumentException, IllegalAccessException {
		if (table.hasChild()) {
			List<Class<?>> classes = table.getChildClasses();
			List<byte[]> uuids = new ArrayList<byte[]>();
			for (Class<?> cls : classes) {
				List<Object> objList = new ArrayList<Object>();
				TableUtil btu = getTableUtil();
				List<String> tableNameList = BaseTableUtil.getMiddleTableNames(
						beanClass, cls);
				for (String name : tableNameList) {
					if (btu.valiTableExist(name)) {
						String query = "select C2 from " + name
								+ " where C1=?";
						java.sql.PreparedStatement ps = this.getConnection()
								.prepareStatement(query);
						try {
							ps.setBytes(1, UUIDUtils.getBytes(recid));
							ResultSet rs = ps.executeQuery();
							while (rs.next()) {
								byte[] bs = rs.getBytes("C2");
								uuids.add(bs);
							}
						} finally {
							ps.close();
						}

						ORM orm = ORMFactory.instance(this.getConnection(), cls);
						for (byte[] bs : uuids) {
							Object obj = orm
									.find(UUIDUtils.getUUID(bs));

							if (null != obj)
								objList.add(obj);
						}

						if (objList.size() > 0)
							t = setObjectValue(t, objList);

						uuids.clear();
					}
				}
			}
			return t;
		}
		return t;
	}

	/**
	 * Target fields are chosen by the runtime class of the first child. A mapped field whose type
	 * can hold it gets that first object, and a mapped Collection field whose element type can
	 * hold it gets the whole list; with three loaded children a List field receives all three, a
	 * single-object field only the first.
	 */
	private T setObjectValue(T t, List<Object> objList)
			throws IllegalArgumentException, IllegalAccessException {
		Field[] fields = BeanUtils.getAllFields_Cache(beanClass);
		Class<?> cls = objList.get(0).getClass();
		for (Field f : fields) {
			f.setAccessible(true);
			BaseDBColumn col = BaseDBColumn.getInstance(f);

			if (col.isMapping() && (f.getType().isAssignableFrom(cls))) {
				f.set(t, objList.get(0));
			} else if (col.isMapping()) {
				if (Collection.class.isAssignableFrom(f.getType())) {
					if (TypeArgFinder
							.getFieldClassGenricType(f).isAssignableFrom(cls)) {
						f.set(t, objList);
					}
				}
			}
		}
		return t;
	}
}
