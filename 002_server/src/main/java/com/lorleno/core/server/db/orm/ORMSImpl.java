/*
 * Runs raw SQL for the ORM layer over one JDBC connection. Every query or update prepares a
 * statement, binds the parameters by position with UUIDs turned into bytes, executes it, and
 * closes the statement, and any result set, in finally. Query results go row by row to an
 * ICallBack, which reads the current row through a ResultSetAccessor that turns binary columns
 * back into UUIDs. The paged form appends "limit ?,?" to the caller's SQL and binds the start row
 * and the row count after the caller's parameters.
 */
package com.lorleno.core.server.db.orm;

import com.lorleno.core.orm.ORMS;
import com.lorleno.core.orm.RsAccessor;
import com.lorleno.core.utils.plain.UUIDUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 原生SQL操作的orm实现，各类对象orm的基类
 * 
 */
class ORMSImpl extends OImpl implements ORMS {

	public ORMSImpl(Connection conn) {
		super(conn);
	}

	/**
	 * 参数转换，UUID转为16位字节，其余原样绑定
	 */
	protected Object getParam(Object v) {
		// UUIDs are bound as bytes, the same form that ResultSetAccessor.getUUID decodes on the
		// way out; any other value goes to setObject unchanged.
		if (v instanceof UUID) {
			return UUIDUtils.getBytes((UUID) v);
		}
		return v;
	}

	/**
	 * 获取绑定好参数的PreparedStatement，第i个参数绑定到第i+1个问号
	 */
	protected PreparedStatement getPreparedStatement(String sql, Object[] args) throws SQLException {
		PreparedStatement ps = getPrepareStatement(sql);
		// Null args means no parameters; JDBC positions are 1-based, so args[0] binds to the first
		// question mark.
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, getParam(args[i]));
			}
		}
		return ps;
	}

	/**
	 * 获取以主键uuid为唯一参数的PreparedStatement
	 */
	protected PreparedStatement getPreparedStatement(String sql, UUID recid) throws SQLException {
		// The id is wrapped as the only parameter so that getParam converts it like any other.
		return getPreparedStatement(sql, new Object[] { recid });
	}

	@Override
	public PreparedStatement getPrepareStatement(String sql) throws SQLException {
		// Each call prepares a new statement that the caller owns and must close, which every
		// method here does in finally.
		return getConnection().prepareStatement(sql);
	}

	@Override
	public <D> List<D> queryRaw(String sql, Object[] params, ICallBack<D> dataset) throws SQLException,
			InstantiationException, IllegalAccessException {
		PreparedStatement ps = getPreparedStatement(sql, params);
		try {
			return getList(ps, dataset);
		} finally {
			ps.close();
		}
	}

	/**
	 * 分页查询，与ORMImpl.queryPage一致：在参数之后绑定 limit ?,? 的起始行与行数
	 */
	@Override
	public <D> List<D> queryRaw(String sql, long page, long size, Object[] params, ICallBack<D> dataset)
			throws SQLException, InstantiationException, IllegalAccessException {
		// The clause is added at the very end, so sql must end where a limit may stand. For params
		// {x}, page 20 and size 10, x binds at 1, 20 at 2 and 10 at 3, giving limit 20,10; page is
		// used directly as the start row.
		PreparedStatement ps = getPreparedStatement(sql + " limit ?,?", params);
		try {
			// The limit values are placed after however many caller parameters there are, with
			// none counted when params is null.
			int n = params == null ? 0 : params.length;
			ps.setLong(n + 1, page);
			ps.setLong(n + 2, size);
			return getList(ps, dataset);
		} finally {
			ps.close();
		}
	}

	@Override
	public <D> D queryRawFirst(String sql, Object[] params, ICallBack<D> dataset) throws SQLException,
			InstantiationException, IllegalAccessException {
		PreparedStatement ps = getPreparedStatement(sql, params);
		try {
			ResultSet rs = ps.executeQuery();
			try {
				// Only the first row is read; an empty result gives null rather than an exception,
				// and the callback itself may also return null.
				if (rs.next()) {
					return dataset.get(new ResultSetAccessor(rs));
				}
				return null;
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
		}
	}

	@Override
	public int modifyRaw(String sql, Object... params) throws SQLException {
		PreparedStatement ps = getPreparedStatement(sql, params);
		try {
			// Returns the number of rows the update affected.
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	@Override
	public int deleteRaw(String sql, Object... params) throws SQLException {
		// A delete takes the same update path and returns the number of rows removed.
		return modifyRaw(sql, params);
	}

	/**
	 * 执行查询，每一行交给回调取出数据
	 */
	private <D> List<D> getList(PreparedStatement ps, ICallBack<D> dataset) throws SQLException {
		// An empty result gives an empty list, never null, and rows keep the order of the result
		// set.
		List<D> list = new ArrayList<D>();
		ResultSet rs = ps.executeQuery();
		try {
			// One accessor serves the whole query and reads whichever row rs is on. The callback
			// must therefore take its values during its own call, before the loop moves on and the
			// result set is closed.
			RsAccessor accessor = new ResultSetAccessor(rs);
			while (rs.next()) {
				list.add(dataset.get(accessor));
			}
		} finally {
			rs.close();
		}
		return list;
	}

	/**
	 * 基于ResultSet当前行的RsAccessor
	 */
	private static class ResultSetAccessor implements RsAccessor {
		/**
		 * The accessor does not own the result set; the query method that made it closes it.
		 */
		private final ResultSet rs;

		ResultSetAccessor(ResultSet rs) {
			this.rs = rs;
		}

		@Override
		public UUID getUUID(int columnIndex) throws SQLException {
			// A null column gives a null UUID instead of passing null to the byte decoding.
			byte[] bs = rs.getBytes(columnIndex);
			return bs == null ? null : UUIDUtils.getUUID(bs);
		}

		@Override
		public String getString(int columnIndex) throws SQLException {
			return rs.getString(columnIndex);
		}

		@Override
		public boolean getBoolean(int columnIndex) throws SQLException {
			return rs.getBoolean(columnIndex);
		}

		@Override
		public byte getByte(int columnIndex) throws SQLException {
			return rs.getByte(columnIndex);
		}

		@Override
		public short getShort(int columnIndex) throws SQLException {
			return rs.getShort(columnIndex);
		}

		@Override
		public int getInt(int columnIndex) throws SQLException {
			return rs.getInt(columnIndex);
		}

		@Override
		public long getLong(int columnIndex) throws SQLException {
			return rs.getLong(columnIndex);
		}

		@Override
		public float getFloat(int columnIndex) throws SQLException {
			return rs.getFloat(columnIndex);
		}

		@Override
		public double getDouble(int columnIndex) throws SQLException {
			return rs.getDouble(columnIndex);
		}

		@Override
		public byte[] getBytes(int columnIndex) throws SQLException {
			return rs.getBytes(columnIndex);
		}

		@Override
		public InputStream getAsciiStream(int columnIndex) throws SQLException {
			return rs.getAsciiStream(columnIndex);
		}

		@Override
		public InputStream getBinaryStream(int columnIndex) throws SQLException {
			return rs.getBinaryStream(columnIndex);
		}

		@Override
		public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
			return rs.getBigDecimal(columnIndex);
		}

		@Override
		public Blob getBlob(int columnIndex) throws SQLException {
			return rs.getBlob(columnIndex);
		}

		@Override
		public Clob getClob(int columnIndex) throws SQLException {
			return rs.getClob(columnIndex);
		}

		@Override
		public String getColumnName(int index) throws SQLException {
			// The name comes from the result set's metadata, using the same 1-based index as the
			// value getters.
			return rs.getMetaData().getColumnName(index);
		}

		@Override
		public Object getObject(int columnIndex) throws SQLException {
			return rs.getObject(columnIndex);
		}

		@Override
		public Timestamp getTimestamp(int columnIndex) throws SQLException {
			return rs.getTimestamp(columnIndex);
		}
	}
}
