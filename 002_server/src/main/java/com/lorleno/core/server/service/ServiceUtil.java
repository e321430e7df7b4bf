/*
 * Holds the transaction object bound to the current thread during a proxied service call, giving
 * service code its Connection and letting it register pre, succeed, exception and finish
 * callbacks. getInstance returns null when no such object is bound to the thread.
 */
package com.lorleno.core.server.service;

import java.sql.Connection;

public abstract class ServiceUtil implements ITransaction {

	protected static final ThreadLocal<ServiceUtil> utils = new ThreadLocal<>();

	public static final ServiceUtil getInstance() {
		return utils.get();
	}

	public abstract Connection getConnection();

	/**
	 * Unbinds the thread; ServiceFactory's close calls this before closing the connection.
	 */
	public void dispose() {
		utils.remove();
	}

	public void setOnPreAction(IServiceUtilAction preAction) {
		this.preAction = preAction;
	}

	public void setOnFinishAction(IServiceUtilAction finishAction) {
		this.finishAction = finishAction;
	}

	public void setOnExceptionAction(IServiceUtilExceptionAction exception) {
		this.exceptionAction = exception;
	}

	public void setOnSucceedAction(IServiceUtilAction succeedAction) {
		this.succeedAction = succeedAction;
	}

	public IServiceUtilExceptionAction getExceptionAction() {
		return exceptionAction;
	}

	public IServiceUtilAction getFinishAction() {
		return finishAction;
	}

	public IServiceUtilAction getPreAction() {
		return preAction;
	}

	public IServiceUtilAction getSucceedAction() {
		return succeedAction;
	}

	/**
	 * Looks up the current thread's Session attribute keyed by the class name; null when no
	 * session is bound, the attribute is absent, or it is not of the requested type.
	 */
	public <T> T getLoginUser(Class<T> userClass) {
		Session session = Session.getSession();
		if (session != null) {
			Object object = session.getAttribute(userClass.getName());
			if (object != null) {
				if (userClass.isAssignableFrom(object.getClass())) {
					return (T) object;
				}
			}
		}
		return null;
	}

	private IServiceUtilAction preAction;
	private IServiceUtilAction finishAction;
	private IServiceUtilAction succeedAction;
	private IServiceUtilExceptionAction exceptionAction;

	public interface IServiceUtilAction {
		public void action();
	}

	public interface IServiceUtilExceptionAction {
		public void action(Throwable e);
	}

}
