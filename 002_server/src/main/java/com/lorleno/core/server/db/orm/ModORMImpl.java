/*
 * Maps rows to and from ModBean objects, where each ModColumn carries a name, a FieldType and a
 * value, so no fixed Java class is needed per table. insert, update and delete build SQL from a
 * bean's columns and check that the table exists. They then bind values through the column-typed
 * setValue, which binds a key column as 16 bytes from UUIDUtils. The query methods take raw SQL,
 * bind varargs through the Object[] setValue, and turn each row into a new ModBean by reading the
 * result-set metadata and mapping type names back to FieldType. The bean given at construction
 * supplies the table name and columns for the overloads without a table argument and for
 * createTable; statements and result sets are closed in finally blocks.
 */
package com.lorleno.core.server.db.orm;

import com.lorleno.core.orm.ORMS;
import com.lorleno.core.orm.TableUtil;
import com.lorleno.core.orm.exception.ORMException;
import com.lorleno.core.orm.exception.ORMParamNotRecognitionException;
import com.lorleno.core.utils.plain.FieldType;
import com.lorleno.core.utils.plain.ModBean;
import com.lorleno.core.utils.plain.ModColumn;
import com.lorleno.core.utils.plain.UUIDUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 利用map的元数据信息实现的orm (未完成)
 * 
 * 
 */
class ModORMImpl implements ModORM {

	/**
	 * 存放所有的值信息/需要根据这些值信息创建表吗?
	 */
	private ModBean initModiBean;
	private Connection connection = null;
	/**
	 * 每一列的值信息
	 */
	private List<ModColumn> modiColumns = null;

	/**
	 * 构造方法，初始化好modelbean和所有的modbeancolumn
	 * @param conn
	 * @param modiBean
	 */
	public ModORMImpl(Connection conn,ModBean modiBean) {
		this.initModiBean = modiBean;
		this.modiColumns = modiBean.getModiColumns();
		// The connection is shared by every call and is never closed by this class, so the caller
		// keeps ownership of it.
		this.connection =conn;
	}

	/**
	 * 自动验证表是否存在
	 * 
	 * @param tableName
	 * @return
	 */
	private boolean autoValiTable(String tableName) {
		// Any ORMException from the existence check is printed and counted as a missing table, so
		// insert, update and delete then throw their own "表不存在" instead.
		TableUtil tableUtil = TableUtilFactory.instance(connection);
		try {
			return tableUtil.valiTableExist(tableName);
		} catch (ORMException e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * 添加至指定表
	 * 
	 * @param modiBean
	 * @return
	 *@throws ORMException
	 */
	public int insert(ModBean modiBean) throws ORMException {
		int row = 0;
		// 验证表是否存在
		if (autoValiTable(modiBean.getTableName())) {
			try {
				// insertSql lists every column, including the key, in list order, so setValue
				// fills placeholders 1 to n in that same order.
				String sql = this.insertSql(modiBean);
				PreparedStatement ps = this.connection.prepareStatement(sql);
				this.setValue(ps, modiBean, sql);
				try {
						row = ps.executeUpdate();
				} finally {
					ps.close();
				}
			} catch (SQLException e) {
				throw new ORMException(e);
			}
		} else {
			throw new ORMException("表不存在");
		}

		return row;
	}

	/**
	 * 给prestatement赋值
	 * 
	 * @param ps
	 * @param modiBean
	 * @param sql
	 * @throws SQLException
	 *@throws ORMException
	 */
	private void setValue(PreparedStatement ps, ModBean modiBean, String sql)
			throws SQLException,ORMException {
		List<ModColumn> mcs = modiBean.getModiColumns();
		
		// j is the next placeholder index. It advances for every bound column except a key in a
		// non-insert statement, which goes to the last placeholder, index mcs.size(). This matches
		// updateSql: for columns id (key), a, b it emits "set a = ?,b = ? where id =?", so a binds
		// to 1, b to 2 and id to 3.
		int j = 1;
		for (int i = 1; i < mcs.size() + 1; i++) {
			ModColumn mc = mcs.get(i-1);
			if(mc.getType()==null){
				throw new ORMException("列类型为null");
			}
			else if(mc.getType().toString().equals("INT")){
				ps.setInt(j, (Integer) mc.getValue());
				j++;
			}else if(mc.getType().toString().equals("SHORT")){
				ps.setShort(j, (Short) mc.getValue());
				j++;
			}else if(mc.getType().toString().equals("DOUBLE")){
				// A DOUBLE is bound as a BigDecimal built from the double, matching the
				// decimal(17,5) column that createTable makes for it.
				ps.setBigDecimal(j, new BigDecimal((Double)mc.getValue()));
				j++;
			}else if(mc.getType().toString().equals("FLOAT")){
				ps.setFloat(j, (Float)mc.getValue());
				j++;
			}else if(mc.getType().toString().equals("STRING")){
				// The insert test relies on insertSql's text starting with "insert" once trimmed;
				// updateSql starts with "update", so its key goes to the last placeholder.
				if(mc.isPaimaryId()&&!sql.trim().startsWith("insert")){
					// 主键对应where条件中的最后一个?
					ps.setBytes(mcs.size(), UUIDUtils.getBytes(mc.getValue()));
				}else if(mc.isPaimaryId()&&sql.trim().startsWith("insert")){
					ps.setBytes(j, UUIDUtils.getBytes(mc.getValue()));
					j++;
				}else{
					ps.setString(j, (String)mc.getValue());
					j++;
				}
			}  else if(mc.getType().toString().equals("UUID")){
				
					if(mc.isPaimaryId()&&!sql.trim().startsWith("insert")){
						ps.setBytes(mcs.size(), UUIDUtils.getBytes(mc.getValue()));
					}else{
						ps.setBytes(j, UUIDUtils.getBytes(mc.getValue()));
						j++;
					}
					
			} else if(mc.getType().toString().equals("DATE")){
				// A DATE value must be epoch milliseconds held in a Long.
				Timestamp ts = new Timestamp((Long)mc.getValue());
				ps.setTimestamp(j, ts);
				j++;
			}else if(mc.getType().toString().equals("LONG")){
				ps.setLong(j, (Long)mc.getValue());
				j++;
			}else{
				throw new ORMException("类型映射错误，不支持此类型");
			}
		}
	}

	/**
	 * 生成insert语句
	 * @param modiBean
	 * @return
	 */
	private String insertSql(ModBean modiBean) {
		// Example with columns a and b on table T: after the loop the text ends "a, b, ". Deleting
		// the char at length-2 removes the final comma, and cutting the last ", " from the markers
		// gives " insert into T ( a, b  ) values( ?,  ? ); ".
		StringBuilder sb = new StringBuilder(" insert into "
				+ modiBean.getTableName() + " ( ");
		List<ModColumn> mcs = modiBean.getModiColumns();
		for (ModColumn mc : mcs) {
			sb.append(mc.getName() + ", ");
		}
		sb.deleteCharAt(sb.length() - 2);
		sb.append(" ) values(");
		for (int i = 0; i < mcs.size(); i++) {
			sb.append(" ?, ");
		}
		return sb.substring(0, sb.toString().length() - 2) + " ); ";
	}

	public int update(ModBean modiBean) throws ORMException { // 根据主键更新
		if (autoValiTable(modiBean.getTableName())) {
			try {
				// Returns the affected row count; the key value held in the bean selects the row.
				String sql = this.updateSql(modiBean);
				PreparedStatement ps = this.connection.prepareStatement(sql);
				this.setValue(ps, modiBean, sql);
				try {
					return ps.executeUpdate();
				} finally {
					ps.close();
				}
			} catch (SQLException e) {
				throw new ORMException(e);
			}
		} else {
			throw new ORMException("表不存在");
		}

	}

	/**
	 * 生成modiBean的updatesql
	 * @param modiBean
	 * @return
	 */
	private String updateSql(ModBean modiBean) {
		StringBuilder sb = new StringBuilder(" update " + modiBean.getTableName() + " set ");
		List<ModColumn> mcs = modiBean.getModiColumns();
		
		for (ModColumn mc : mcs) {
			if(mc.isPaimaryId()){
				continue;
			}
			sb.append(mc.getName() + " = " + "?,");
		}
		// Removes the comma after the last "col = ?" before the where clause is added.
		sb.delete(sb.length() - 1, sb.length());
		// Each key column appends its own where clause; with a single key this gives one "=?" as
		// the last placeholder, where setValue puts the key.
		for (ModColumn mc : mcs) {
			if(mc.isPaimaryId()){
			sb.append(" where " + mc.getName() + " =?");
			}
		}
		return sb.toString();
	}

	
	public int delete(ModBean modiBean) throws ORMException {
		if (autoValiTable(modiBean.getTableName())) {
			try {
				String sql = this.deleteSql(modiBean); // 根据主键删除数据
				PreparedStatement ps = this.connection.prepareStatement(sql);
				// 只绑定主键(16位字节), 即deleteSql中唯一的?
				for (ModColumn mc : modiBean.getModiColumns()) {
					// The break stops at the first key column, matching deleteSql, which also
					// stops there, so exactly one value is bound.
					if (mc.isPaimaryId()) {
						ps.setBytes(1, UUIDUtils.getBytes(mc.getValue()));
						break;
					}
				}
				try {
					return ps.executeUpdate();
				} finally {
					ps.close();
				}
			} catch (SQLException e) {
				throw new ORMException(e);
			}
		} else {
			throw new ORMException("表不存在");
		}

	}

	/**
	 * 生成ModiBean的deleteSql
	 * @param modiBean
	 * @return
	 */
	private String deleteSql(ModBean modiBean) {
		StringBuilder sb = new StringBuilder(" delete from "
				+ modiBean.getTableName() + " where " + " ");
		List<ModColumn> mcs = modiBean.getModiColumns();
		for (ModColumn mc : mcs) {
			if(mc.isPaimaryId()){
				sb.append(mc.getName() + "=?"); // 根据主键删除
				break;
			}
		}
		return sb.toString();
	}

	
	public ModBean find(String tableName, String recid, String primaryKeyName)
			throws ORMException {
		// UUID.fromString throws IllegalArgumentException for a malformed id before any database
		// access.
		return find(tableName, UUID.fromString(recid), primaryKeyName);
	}

	
	public ModBean find(String tableName, UUID recid, String primaryKeyName) {
		if (autoValiTable(tableName)) {
			// Errors are printed and null is returned, as for an empty result. The id binds as 16
			// bytes.
			String sql = this.findByIdSql(tableName, recid, primaryKeyName); // 根据主键查询
			try {
				List<ModBean> list = this.query(sql, recid);
				return list.isEmpty() ? null : list.get(0);
			} catch (ORMException e) {
				e.printStackTrace();
			}
		}else {
			try {
				throw new ORMException("表不存在");
			} catch (ORMException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * 根据主键title查找modbean
	 * @param tableName
	 * @param recid
	 * @param primaryKeyName
	 * @return
	 */
	private String findByIdSql(String tableName, UUID recid, String primaryKeyName) {
		StringBuilder sb = new StringBuilder(" select * from " + tableName
				+ " where " + " ");
		// Only the table and key names are spliced into the text; the id is bound later by query,
		// which turns the UUID into bytes.
		sb.append(primaryKeyName + " = ?");

		return sb.toString();
	}

	
	public List<ModBean> getAll(String tableName) throws ORMException {
		// This skips the table-existence check, so a missing table surfaces as an SQLException
		// wrapped in ORMException.
		String sql = "select * from " + tableName;
		return query(sql);
	}

	
	public List<ModBean> query(String sql, Object... args)
			throws ORMException {
		try {
			PreparedStatement ps = this.connection.prepareStatement(sql);
			// A null or empty args array leaves the statement unbound, so SQL without placeholders
			// runs as it is.
			if (args != null && args.length > 0) {
				this.setValue(ps, args); // 给参数值
			}
			try {
				ResultSet rs = ps.executeQuery();
				try {
					return this.getList(rs);
				} catch (Exception e) {
					// Any failure while building beans, including an unknown column type from
					// getFieldType, is wrapped in a new ORMException.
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

	/**
	 * 给prestatement设置值
	 * 从0开始表示第一个?，所以ps.setobject(0+1,obj);
	 * @param ps
	 * @param args
	 *@throws SQLException
	 */
	private void setValue(PreparedStatement ps, Object[] args)
			throws SQLException {
		// A UUID is bound as bytes, and a boxed primitive, String, BigDecimal, byte[] or Byte[] is
		// bound as is. Any other type, or a null element, throws ORMParamNotRecognitionException.
		for (int i = 0; i < args.length; i++) { // 从0开始表示第一个?，所以ps.setobject(0+1,obj);
			Object obj = args[i];
			if(obj instanceof UUID){
				ps.setObject(i + 1, UUIDUtils.getBytes(obj));
			}else if(obj instanceof Integer||obj instanceof Long||obj instanceof Short||obj instanceof Byte||obj instanceof Double||obj instanceof Float||obj instanceof Boolean||obj instanceof Character||obj instanceof String||obj instanceof BigDecimal){
				ps.setObject(i + 1, obj);
			}else if (obj instanceof byte[]||obj instanceof Byte[]){
				ps.setObject(i + 1, obj);
			}else{
				throw new ORMParamNotRecognitionException(obj);
			}
		}
	}

	// 将查询结果生成modibean,通过遍历resultset元数据中的信息，然后定义新的modbean
	private List<ModBean> getList(ResultSet rs) throws SQLException,
			ClassNotFoundException, ORMException {
		// Each row becomes a new ModBean with one column per result column, in result order.
		// Values are whatever getObject returns and are not converted to the FieldType; an empty
		// result gives an empty list, never null.
		ResultSetMetaData rsmd = rs.getMetaData();
		List<ModBean> list = new ArrayList<ModBean>();
		while (rs.next()) {
			ModBean modiBean = new ModBean();
			for (int i = 0; i < rsmd.getColumnCount(); i++) {
				ModColumn mc = new ModColumn();
				mc.setName(rsmd.getColumnName(i + 1));
				FieldType type = this.getFieldType(rsmd.getColumnTypeName(i + 1));
				mc.setType(type);
				mc.setValue(rs.getObject(i+1));
				modiBean.addColumn(mc);
			}
			list.add(modiBean);
		}
		return list;
	}

	/**
	 * 根据数据库中的类型得到javatype
	 * 
	 * @param columnTypeName
	 * @return
	 *@throws ORMException
	 */
	private FieldType getFieldType(String columnTypeName) throws ORMException {
		// Type names are compared case-insensitively. decimal maps back to DOUBLE, matching the
		// decimal(17,5) used for DOUBLE columns; MariaDB names int columns "INTEGER".
		if (columnTypeName.toLowerCase().equals("binary")) {
			// binary, the type createTable uses for key columns, maps to BYTEARRAY, not to STRING
			// or UUID.
			return FieldType.BYTEARRAY;
		} else if (columnTypeName.toLowerCase().equals("smallint")) {
			return FieldType.SHORT;
		} else if (columnTypeName.toLowerCase().equals("int") || columnTypeName.toLowerCase().equals("integer")) {
			return FieldType.INT;
		} else if (columnTypeName.toLowerCase().equals("float")) {
			return FieldType.FLOAT;
		} else if (columnTypeName.toLowerCase().equals("decimal")) {
			return FieldType.DOUBLE;
		} else if (columnTypeName.toLowerCase().equals("varchar")|| columnTypeName.toLowerCase().equals("char")) {
			return FieldType.STRING;
		} else if (columnTypeName.toLowerCase().equals("timestamp")) {
			return FieldType.DATE;
		}else if(columnTypeName.toLowerCase().equals("bigint")){
			return FieldType.LONG;
		}
		throw new ORMException("类型映射错误，不支持此类型");
	}

	
	public List<ModBean> queryPage(String sql, long startIndex, long endIndex,
			Object... args) throws ORMException {
		try {
			// Two placeholders are appended after the caller's, so the SQL must not carry its own
			// limit. Example: with 2 args, startIndex binds to 3 and the row count, endIndex
			// (exclusive) minus startIndex, to 4.
			sql += " limit ?,?";
			PreparedStatement ps = this.connection.prepareStatement(sql);
			if (args.length > 0) {
				this.setValue(ps, args);
			}
			ps.setLong(args.length + 1, startIndex);
			ps.setLong(args.length + 2, endIndex - startIndex);
			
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

	
	public ModBean queryFirst(String sql, Object... args) throws ORMException {
		// An empty result returns null.
		List<ModBean> list = query(sql, args);
		return list.isEmpty() ? null : list.get(0);
	}

	
	public int queryRow(String sql, Object... args) throws ORMException {
		try {
			PreparedStatement ps = this.connection.prepareStatement(sql);
			if (args != null && args.length > 0) {
				this.setValue(ps, args);
			}
			try {
				ResultSet rs = ps.executeQuery();
				try {
					// Reads the first column of the first row as an int, as for a count query;
					// when there is no row the method falls through and returns 0.
					if (rs.next()) {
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

	
	public int update(String sql, Object... args) throws ORMException {
		try {
			// Binds like query but runs executeUpdate and returns the driver's update count.
			PreparedStatement ps = this.connection.prepareStatement(sql);
			if (args != null && args.length > 0) {
				this.setValue(ps, args);
			}
			try {
				return ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new ORMException(e);
		}
	}

	
	public int delete(String sql, Object... args) throws ORMException {
		try {
			// Same as update(String, Object...); the method name puts no limit on what the SQL
			// does.
			PreparedStatement ps = this.connection.prepareStatement(sql);
			if (args != null && args.length > 0) {
				this.setValue(ps, args);
			}
			try {
				return ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new ORMException(e);
		}
	}

	
	public int delete(String recid) throws ORMException {
		return this.delete(UUID.fromString(recid));
	}
	
	public int delete(UUID recid) throws ORMException {
		// Writes recid into every key column of the construction-time columns and leaves it there.
		// Then it deletes through delete(ModBean), which checks the table and binds the first key.
		for(ModColumn mc :this.modiColumns){
			if(mc.isPaimaryId()){
				mc.setValue(recid);
			}
		}
		
		return this.delete(this.initModiBean); 
	}

	
	public ModBean find(String recid) {
		return this.find(UUID.fromString(recid));
	}

	
	public ModBean find(UUID recid) {
		String primaryKeyName="";
		// If several columns are marked as keys, the name of the last one wins.
		for(ModColumn mc :this.modiColumns){
			if(mc.isPaimaryId()){
				primaryKeyName = mc.getName();
			}
		}
		return this.find(this.initModiBean.getTableName(),recid,primaryKeyName);
	}

	
	public List<ModBean> getAll() throws ORMException {
		return this.getAll(this.initModiBean.getTableName());
	}

	
	@Deprecated
	public <D> List<D> queryRaw(String sql, Object[] args, ORMS.ICallBack<D> back)
			throws SQLException, InstantiationException, IllegalAccessException {
		return null;
	}

	
	@Deprecated
	public <D> List<D> queryRaw(String sql, long startIndex, long endIndex,
			Object[] args, ORMS.ICallBack<D> iCallBack) throws SQLException,
			InstantiationException, IllegalAccessException {
		return null;
	}

	
	@Deprecated
	public <D> D queryRawFirst(String sql, Object[] args, ORMS.ICallBack<D> back)
			throws SQLException, InstantiationException, IllegalAccessException {
		return null;
	}

	
	@Deprecated
	public int modifyRaw(String sql, Object... args) throws SQLException {
		return 0;
	}

	
	@Deprecated
	public int deleteRaw(String sql, Object... args) throws SQLException {
		return 0;

	}

	
	@Deprecated
	public PreparedStatement getPrepareStatement(String sql)
			throws SQLException {
		return null;

	}

	
	public void createTable() throws ORMException {
		// Creates the table only when the existence check reports it missing. An existing table is
		// reported by printing a stack trace, and the method then returns normally.
		if (!autoValiTable(this.initModiBean.getTableName())) {
			try {
				String sql = this.creatTableSql();
				System.out.println(sql);
				PreparedStatement ps = this.connection.prepareStatement(sql);
				try {
					ps.executeUpdate();
				} finally {
					ps.close();
				}
			} catch (SQLException e) {
				throw new ORMException(e);
			}
		} else {
			try {
				throw new ORMException("表已存在");
			} catch (ORMException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 创建表所需要的sql语句
	 * @return
	 */
	private String creatTableSql() throws ORMException{
		// Every type string from getDataBaseType ends in a comma, so PRIMARY KEY follows directly.
		// Example: id(STRING key), n(INT) gives "create table `T` ( `id` binary(16),`n` int,
		// PRIMARY KEY (`id`) \n)".
		StringBuilder sb = new StringBuilder("create table `"+this.initModiBean.getTableName()+"` ( ");
		String id="";
		// The last key column seen sets id, so only one column is named in PRIMARY KEY.
		for(ModColumn modiColumn : this.modiColumns){
			sb.append("`"+modiColumn.getName()+"` "+this.getDataBaseType(modiColumn));
			if(modiColumn.isPaimaryId()){
				id=modiColumn.getName();
			}
		}
		sb.append(" PRIMARY KEY (`" + id + "`) \n)");
		return sb.toString();
	}


	/**
	 * 将k-v中的数据类型转换为相应的数据库的数据类型
	 * @param modiColumn
	 * @return
	 */
	private String getDataBaseType(ModColumn modiColumn) throws ORMException {
		// Each type carries its own trailing comma for the column list. A STRING key column is
		// created as binary(16), the 16 bytes setValue binds for it.
		String type = modiColumn.getType().toString().toUpperCase();
		// Any other type name throws, including UUID, which setValue accepts, and BYTEARRAY, which
		// getFieldType returns.
		if(type.equals("LONG")){
			return "bigint(20),";
		}else if(type.equals("DOUBLE")){
			return "decimal(17,5),";
		}else if(type.equals("INT")){
			return "int,";
		}else if(type.equals("FLOAT")){
			return "float,";
		}else if(type.equals("DATE")){
			return "timestamp,";
		}else if(type.equals("SHORT")){
			return "smallint,";
		}else if(type.equals("STRING")){
			if(modiColumn.isPaimaryId()){
				return "binary(16),";
			}
			return "varchar(100),";
		}else{
			throw new ORMException("类型映射错误，不支持此类型");
		}
		
	}

}
