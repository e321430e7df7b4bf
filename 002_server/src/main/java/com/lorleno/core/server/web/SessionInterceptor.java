package com.lorleno.core.server.web;

import com.lorleno.core.server.service.Session;
import com.lorleno.core.server.session.SessionExceedTimeException;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts2.ServletActionContext;

/**
 * Interceptor of the Struts package "base": binds the service Session kept in the HttpSession
 * (Page.getSession) and the HttpSession based session.Session to the request's thread, and
 * releases both after the action and its view.
 */
public class SessionInterceptor extends AbstractInterceptor {

	private static final long serialVersionUID = 1L;

	private static final String SESSION_ID = Session.class.getName();

	@Override
	public String intercept(ActionInvocation invocation) throws Exception {
		HttpServletRequest request = ServletActionContext.getRequest();
		HttpSession httpSession = request.getSession();
		try {
			Session.activate((String) httpSession.getAttribute(SESSION_ID));
		} catch (SessionExceedTimeException e) {
			httpSession.setAttribute(SESSION_ID, Session.newSession().getId());
		}
		com.lorleno.core.server.session.Session.activate(request);
		try {
			return invocation.invoke();
		} finally {
			com.lorleno.core.server.session.Session.release();
			Session.release();
		}
	}
}
