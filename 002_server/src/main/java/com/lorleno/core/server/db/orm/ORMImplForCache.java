/*
 * Puts a cache in front of the inherited ORM operations. Reads look up results by SQL text plus
 * arguments and fall back to the database on a miss, an empty list or a cache error, then store
 * what the database returned. Single rows are also kept by record id. Writes drop the affected
 * cache entries. Updates and inserts re-put the changed row only after the database reports one
 * affected row. The private IGetNew callback lets each read method give its own database path to
 * the shared lookup in getListD.
 */
package com.lorleno.core.server.db.orm;

import com.lorleno.core.orm.ORM;
import com.lorleno.core.orm.ORMS;
import com.lorleno.core.orm.exception.ORMException;
import com.lorleno.core.orm.exception.ORMNotDBTableException;
import com.lorleno.core.server.db.cache.BaseDBCache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 带缓存的ORM的实现类
 * 
 * @param <T>
 */
class ORMImplForCache<T> extends ORMImpl2<T> implements ORM<T> {

	/**
	 * The per-class cache shared by every read and write method below. It holds single rows by
	 * record id and lists by query key.
	 */
	private final BaseDBCache<T> cache;

	public ORMImplForCache(Connection conn, Class<T> c)
			throws ORMNotDBTableException, ORMException {
		super(conn, c);
		// Looked up by entity class, so the cache matches the table type this ORM was built for.
		cache = BaseDBCache.getDBCache(c);
	}

	@Override
	public <D> List<D> queryRaw(final String sql, final Object[] args,
			final ORMS.ICallBack<D> back) throws SQLException,
			InstantiationException, IllegalAccessException {

		// The callback calls ORMImplForCache.super so the database read reaches the parent
		// implementation. Calling this.queryRaw there would re-enter this override and loop
		// through the cache.
		return getListD(sql, args, new IGetNew<D>() {

			@Override
			public List<D> getList() throws InstantiationException,
					IllegalAccessException, SQLException {
				return ORMImplForCache.super.queryRaw(sql, args, back);
			}

		});
	}

	/**
	 * Shared read-through for every list query: try the cache under (sql, args), otherwise run the
	 * callback and store its result under the same key.
	 */
	private <D> List<D> getListD(String sql, Object[] args, IGetNew<D> n)
			throws InstantiationException, IllegalAccessException, SQLException {
		List<D> list;
		try {
			// 读取缓存发生异常时忽略缓存，直接读取数据库
			list = (List<D>) cache.getList(sql, args);
		} catch (Throwable e) {
			list = null;
		}
		// An empty list counts as a miss. A query whose real answer is empty therefore goes to the
		// database on every call.
		if (list == null || list.isEmpty()) {
			list = n.getList();
			// The fresh result is stored even when it is empty. Any exception from the callback
			// propagates before this line, so failures are never cached.
			cache.putList(sql, args, list);
		}
		return list;
	}

	@Override
	public <D> List<D> queryRaw(final String sql, final long startIndex,
			final long size, final Object[] args, final ORMS.ICallBack<D> iCallBack)
			throws SQLException, InstantiationException, IllegalAccessException {
		// Each page is kept under its own key, apart from the whole query.
		return getListD(sql + " limit " + startIndex + "," + size, args, new IGetNew<D>() {

			@Override
			public List<D> getList() throws InstantiationException,
					IllegalAccessException, SQLException {
				// Runs the parent's paged query with the original sql. The " limit start,size"
				// suffix only shapes the cache key, e.g. start 20 and size 10 gives "... limit
				// 20,10".
				return ORMImplForCache.super.queryRaw(sql, startIndex, size,
						args, iCallBack);
			}

		});
	}

	@Override
	public <D> D queryRawFirst(final String sql, final Object[] args,
			final ORMS.ICallBack<D> back) throws SQLException,
			InstantiationException, IllegalAccessException {

		// The " limit 1" suffix keeps the first-row entry apart from the full-list entry for the
		// same sql.
		List<D> list = getListD(sql + " limit 1", args, new IGetNew<D>() {

			@Override
			public List<D> getList() throws InstantiationException,
					IllegalAccessException, SQLException {
				D d = ORMImplForCache.super.queryRawFirst(sql, args, back);
				List<D> list = new ArrayList<D>();
				// A null row is still added, so [null] is cached as a hit and later calls return
				// null without querying.
				list.add(d);
				return list;
			}
		});
		if (list.size() > 0)
			return list.get(0);
		return null;
	}

	@Override
	public int modifyRaw(String sql, Object... args) throws SQLException {
		// Raw statements can touch any rows, so the class-level BaseDBCache.clear() runs before
		// the statement rather than trimming this table's cache alone.
		BaseDBCache.clear();
		return super.modifyRaw(sql, args);
	}

	@Override
	public int deleteRaw(String sql, Object... args) throws SQLException {
		BaseDBCache.clear();
		return super.deleteRaw(sql, args);
	}

	@Override
	public PreparedStatement getPrepareStatement(String sql)
			throws SQLException {
		return super.getPrepareStatement(sql);
	}

	@Override
	public int insert(T t) throws ORMException {
		// The cache changes only after the insert returns, so an ORMException leaves it as it was.
		// Cached lists are dropped because any of them may now lack the new row. A refused insert
		// (0) leaves the cache as it was.
		int i = super.insert(t);
		if (i == 1) {
			cache.put(t);
			cache.clearList();
		}
		return i;
	}

	@Override
	public int delete(String recid) throws ORMException {
		// Entries are dropped before the database call. If the delete fails, the next read simply
		// reloads from the database.
		cache.remove(recid);
		cache.clearList();
		return super.delete(recid);
	}

	@Override
	public int delete(UUID recid) throws ORMException {
		// ORMImpl2.delete(String) comes here, so this goes on to ORMImpl2.delete(UUID).
		cache.remove(recid.toString());
		cache.clearList();
		return super.delete(recid);
	}

	@Override
	public int delete(String where, Object... args) throws ORMException {
		// A where-based delete can remove any rows, so both the row and list caches are emptied.
		cache.clearAll();
		return super.delete(where, args);
	}

	@Override
	public int update(T t) throws ORMException {
		int i = super.update(t);
		// Only a single affected row re-caches the object and drops cached lists whose contents
		// may now differ.
		if (i == 1) {
			cache.put(t);
			cache.clearList();
		}
		return i;
	}

	@Override
	public int update(String set, Object... objs) throws ORMException {
		cache.clearAll();
		return super.update(set, objs);
	}

	@Override
	public T find(String recid) {
		// Checks the id cache first. On a miss it loads the row and caches it, but a null result
		// is not cached.
		T t = cache.find(recid);
		if (t == null) {
			t = super.find(recid);
			if (t != null) {
				try {
					// A failure to cache is printed and ignored, so the caller still gets the row
					// it loaded.
					cache.put(t);
				} catch (ORMNotDBTableException e) {
					e.printStackTrace();
				}
			}
		}
		return t;
	}

	@Override
	public T find(UUID recid) {
		// Lookups by UUID go straight to the database and neither read nor fill the id cache.
		return super.find(recid);
	}

	@Override
	public List<T> getAll() throws ORMException {
		return super.getAll();
	}

	@Override
	public List<T> query(final String where, final Object... args)
			throws ORMException {
		try {
			// The where clause alone is the cache key, so a different clause or different
			// arguments get separate entries.
			return getListD(where, args, new IGetNew<T>() {

				@Override
				public List<T> getList() throws InstantiationException,
						IllegalAccessException, SQLException {
					try {
						return ORMImplForCache.super.query(where, args);
					} catch (ORMException e) {
						// ORMException is tunnelled through IGetNew's SQLException signature and
						// unwrapped in the catch below.
						throw new SQLException(e);
					}
				}
			});
		} catch (SQLException e) {
			// Restores the ORMException that the callback wrapped.
			throw (ORMException) e.getCause();
		} catch (Exception e) {
			// Any other failure, such as a reflection error, yields an empty list instead of an
			// exception.
			return new ArrayList<T>();
		}
	}

	@Override
	public List<T> queryPage(final String where, final long startIndex,
			final long endIndex, final Object... args) throws ORMException {
		try {
			// The key includes both paging numbers, so each page is cached separately from the
			// unpaged query.
			return getListD(where + " limit " + startIndex + "," + endIndex, args, new IGetNew<T>() {

				@Override
				public List<T> getList() throws InstantiationException,
						IllegalAccessException, SQLException {
					try {
						return ORMImplForCache.super.queryPage(where,
								startIndex, endIndex, args);
					} catch (ORMException e) {
						throw new SQLException(e);
					}
				}
			});
		} catch (SQLException e) {
			throw (ORMException) e.getCause();
		} catch (Exception e) {
			return new ArrayList<T>();
		}
	}

	@Override
	public T queryFirst(final String where, final Object... args)
			throws ORMException {
		try {
			List<T> list = getListD(where + " limit 1", args, new IGetNew<T>() {

				@Override
				public List<T> getList() throws InstantiationException,
						IllegalAccessException, SQLException {
					try {
						List<T> list = new ArrayList<T>();
						T t = ORMImplForCache.super.queryFirst(where, args);
						// An absent row leaves the list empty. getListD then treats it as a miss,
						// so the next call queries again.
						if (t != null)
							list.add(t);
						return list;
					} catch (ORMException e) {
						throw new SQLException(e);
					}
				}
			});
			if (list.size() > 0)
				return list.get(0);
			return null;
		} catch (SQLException e) {
			throw (ORMException) e.getCause();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public int queryRow(final String where, final Object... args)
			throws ORMException {
		try {
			// The count is cached as a one-element list under "count " + where and args. 0 is
			// returned when that list is empty or the lookup fails.
			List<Integer> list = getListD("count " + where, args, new IGetNew<Integer>() {

				@Override
				public List<Integer> getList() throws InstantiationException,
						IllegalAccessException, SQLException {
					try {
						List<Integer> list = new ArrayList<Integer>();
						list.add(ORMImplForCache.super.queryRow(where, args));
						return list;
					} catch (ORMException e) {
						throw new SQLException(e);
					}
				}
			});
			if (list.size() > 0)
				return list.get(0);
			return 0;
		} catch (SQLException e) {
			throw (ORMException) e.getCause();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Supplies the database fallback for getListD. Each read method implements it anonymously
	 * around its own super call.
	 */
	private interface IGetNew<D> {
		List<D> getList() throws InstantiationException, IllegalAccessException,
				SQLException;
	}
}
