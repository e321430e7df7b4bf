/*
 * Keeps one ITransaction per thread in a ThreadLocal, shared through the default instance from
 * getDefault. getTransaction lazily creates a BaseTransaction, which fetches its JDBC Connection
 * on first getConnection and cascades commit, rollback and close to cases added with addCase.
 * destroyTransaction closes the thread's transaction and clears its slot, so the next
 * getTransaction starts fresh.
 */
package com.lorleno.core.transaction;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class Transaction {

	private static final Transaction Default_T = new Transaction();

	public static final Transaction getDefault() {
		return Default_T;
	}

	public static class BaseTransaction implements ITransaction {
		private List<ITransaction> ts = new ArrayList<ITransaction>();
		private Connection conn;
		private boolean close;

		/**
		 * Commits its own connection first, then each added case in insertion order; an exception
		 * skips the remaining cases.
		 */
		public void commit() throws Exception {
			valiClose();
			synchronized (this) {
				if (null != conn)
					conn.commit();
			}
			synchronized (ts) {
				for (ITransaction t : ts) {
					t.commit();
				}
			}
		}

		private void valiClose() throws TransactionException {
			synchronized (this) {
				if (close) {
					throw new TransactionException("事务已经关闭");
				}
			}
		}

		public void rollback() throws Exception {
			valiClose();
			synchronized (this) {
				if (null != conn)
					conn.rollback();
			}
			synchronized (ts) {
				for (ITransaction t : ts) {
					t.rollback();
				}
			}
		}

		/**
		 * Does not close this object directly: it destroys whatever transaction the calling thread
		 * has registered in the default registry.
		 */
		public void close() throws Exception {
			Default_T.destroyTransaction();
		}

		/**
		 * Sets close before closing anything, so later calls fail in valiClose; nested
		 * BaseTransactions close the same way without touching the thread registry.
		 */
		private void closePri() throws Exception {
			valiClose();
			synchronized (this) {
				close = true;
				if (null != conn)
					conn.close();
			}
			synchronized (ts) {
				for (ITransaction t : ts) {
					if (t instanceof BaseTransaction) {
						((BaseTransaction) t).closePri();
					} else {
						t.close();
					}
				}
			}
		}

		public void addCase(ITransaction transaction)
				throws TransactionException {
			valiClose();
			synchronized (ts) {
				ts.add(transaction);
			}
		}

		/**
		 * On a failed reflective lookup the error is only printed and null returned; the next call
		 * tries again.
		 */
		public Connection getConnection() throws TransactionException {
			valiClose();
			if (null == conn) {
				synchronized (this) {
					if (null == conn) {
						// 加入事务管理
						try {
							Class c = Class
									.forName(
											"com.lorleno.core.server.db.DBPool",
											false, Thread.currentThread()
													.getContextClassLoader());
							// 不要改成c.newInstance() 否则会新建一个没有初始化的连接池
							Field pool = c.getDeclaredField("pool");
							pool.setAccessible(true);
							Object obj = pool.get(null);
							Method getConn = c.getMethod("getConnection",
									(Class<?>[]) null);
							getConn.setAccessible(true);
							conn = (Connection) getConn.invoke(obj);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						return conn;
					}
				}
			} else {
				return conn;
			}
			return conn;
		}
	}

	private ThreadLocal<ITransaction> tl;

	public Transaction() {
		tl = new ThreadLocal<ITransaction>();
	}

	/**
	 * Returns the previous transaction so a caller can later restore it.
	 */
	public ITransaction regTransaction(ITransaction transaction) {
		ITransaction iTransaction = tl.get();
		tl.set(transaction);
		return iTransaction;
	}

	public ITransaction getTransaction() {
		ITransaction transaction = tl.get();
		if (null == transaction) {
			regTransaction(new BaseTransaction());
		}
		return tl.get();
	}

	public void destroyTransaction() {
		ITransaction transaction = tl.get();
		if (null != transaction) {
			try {
				if (transaction instanceof BaseTransaction) {
					((BaseTransaction) transaction).closePri();
				} else {
					transaction.close();
				}
			} catch (Exception e) {
			}
		}
		tl.remove();
	}

}
