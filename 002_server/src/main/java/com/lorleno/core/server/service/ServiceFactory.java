/*
 * Turns a service interface into a JDK dynamic proxy whose every call runs a fresh implementation
 * instance inside a per-thread transaction. The static factory defaults to BaseManagerFactory and
 * can be swapped with setServiceFactory. On the outermost call on a thread, a BaseManagerUtil
 * binds itself, lazily opens a pooled connection, commits on success or rolls back on failure,
 * then unbinds and closes. Calls made while a ServiceUtil is already bound join it instead.
 */
package com.lorleno.core.server.service;

import com.lorleno.core.server.db.DBPool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

public abstract class ServiceFactory {

	private static ServiceFactory serviceFactory = new BaseManagerFactory();

	public static void setServiceFactory(ServiceFactory serviceFactory) {
		ServiceFactory.serviceFactory = serviceFactory;
	}

	public static <T> T instance(Class<T> serviceInterface) {
		return serviceFactory.instanceService(serviceInterface);
	}

	public <T> T instanceService(Class<T> serviceInterface) {
		return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
				new Class[] { serviceInterface }, getInvocationHandler(serviceInterface));
	}

	protected abstract InvocationHandler getInvocationHandler(Class<?> c);

	public abstract Connection newConnection();

	final static class BaseManagerFactory extends ServiceFactory {

		@Override
		protected InvocationHandler getInvocationHandler(Class<?> c) {
			return new BaseInvocationHandler(c);
		}

		@Override
		public Connection newConnection() {
			// A pool SQLException is printed and null is returned, so
			// BaseManagerUtil.getConnection then hands out null.
			try {
				return DBPool.getInstance().getConnection();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	final class BaseInvocationHandler implements InvocationHandler {

		private Class<?> c;

		BaseInvocationHandler(Class<?> c) {
			this.c = c;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// The implementation class and a new instance of it are obtained per call, so
			// implementation fields do not carry over between calls.
			Class<?> ci = ServiceImplLoader.getImpl(c);
			Object obj = ci.newInstance();
			ServiceUtil util = ServiceUtil.getInstance();
			// A bound util means this is a nested call; it joins the outer transaction and leaves
			// commit, rollback and close to the outer call.
			if (util != null) {
				try {
					if (util.getPreAction() != null) {
						util.getPreAction().action();
					}
					Object o = method.invoke(obj, args);
					if (util.getSucceedAction() != null) {
						util.getSucceedAction().action();
					}
					return o;
				} catch (Throwable e) {
					if (e instanceof InvocationTargetException) {
						e = e.getCause();
					}
					if (util.getExceptionAction() != null) {
						util.getExceptionAction().action(e);
					}
					throw e;
				}
			} else {
				// Outermost call: the constructor binds this util to the thread, so nested proxies
				// and service code reach it through ServiceUtil.getInstance(), and succeed,
				// exception or finish actions they register run after the body.
				util = new BaseManagerUtil();
				try {
					if (util.getPreAction() != null) {
						util.getPreAction().action();
					}
					try {
						Object o = method.invoke(obj, args);
						if (util.getSucceedAction() != null) {
							util.getSucceedAction().action();
						}
						// Commit comes after the succeed action, so a throwing succeed action or a
						// failing commit both lead to the rollback below.
						util.commit();
						return o;
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				} catch (Throwable e) {
					util.rollback();
					if (util.getExceptionAction() != null) {
						util.getExceptionAction().action(e);
					}
					throw e;
				} finally {
					// This always unbinds the thread and closes the connection, even when commit
					// or rollback throws, then runs the finish action.
					util.close();
					if (util.getFinishAction() != null) {
						util.getFinishAction().action();
					}
				}
			}
		}

	}

	protected final class BaseManagerUtil extends ServiceUtil {

		private Connection connection;

		public BaseManagerUtil() {
			utils.set(this);
		}

		@Override
		public Connection getConnection() {
			if (connection == null) {
				connection = newConnection();
			}
			return connection;
		}

		@Override
		public void commit() throws Exception {
			if (connection != null) {
				connection.commit();
			}
		}

		@Override
		public void rollback() throws Exception {
			if (connection != null) {
				connection.rollback();
			}
		}

		@Override
		public void close() throws Exception {
			super.dispose();
			if (connection != null) {
				connection.close();
			}
		}

	}

}
