/*
 * Read-only view of the current row of a query result, handed to ORMS.ICallBack.get so that a
 * callback can build one object per row. Columns are addressed by index, and every method may
 * throw SQLException.
 */
package com.lorleno.core.orm;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

/**
 * 根据结果集封装一套访问接口。<br />
 */
public interface RsAccessor {

	/**
	 * 获取指定序号列的UUID字段数据。
	 * 
	 * @param columnIndex
	 */
	public UUID getUUID(int columnIndex) throws SQLException;

	/**
	 * These typed getters share their names and signatures with java.sql.ResultSet.
	 */
	public String getString(int columnIndex) throws SQLException;

	public boolean getBoolean(int columnIndex) throws SQLException;

	public byte getByte(int columnIndex) throws SQLException;

	public short getShort(int columnIndex) throws SQLException;

	public int getInt(int columnIndex) throws SQLException;

	public long getLong(int columnIndex) throws SQLException;

	public float getFloat(int columnIndex) throws SQLException;

	public double getDouble(int columnIndex) throws SQLException;

	public byte[] getBytes(int columnIndex) throws SQLException;

	public InputStream getAsciiStream(int columnIndex) throws SQLException;

	public InputStream getBinaryStream(int columnIndex) throws SQLException;

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException;

	public Blob getBlob(int columnIndex) throws SQLException;

	public Clob getClob(int columnIndex) throws SQLException;

	/**
	 * Returns the name of the column at the given index, so a callback can map columns by name.
	 */
	public String getColumnName(int index) throws SQLException;

	/**
	 * Untyped fallback for when no specific getter fits.
	 */
	public Object getObject(int columnIndex) throws SQLException;

	public Timestamp getTimestamp(int columnIndex) throws SQLException;
}
