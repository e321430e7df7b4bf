/*
 * Abstract Struts2 action base for pages in the "base" package at namespace "/"; subclasses supply
 * their buttons and handle click events by event id and record id. Through ServletActionContext it
 * reaches the current request, response and servlet session. Replies are written straight to the
 * response, either as a plain string or as a message object turned into JSON.
 */
package com.lorleno.core.server.web;

import com.lorleno.core.server.service.Session;
import com.lorleno.core.server.web.modules.button.IButton;
import com.lorleno.core.server.web.modules.message.IResponseMessage;
import org.json.JSONException;
import org.json.JSONObject;
import com.opensymphony.xwork2.ActionSupport;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts2.ServletActionContext;
import org.apache.struts2.convention.annotation.Namespace;
import org.apache.struts2.convention.annotation.ParentPackage;

@ParentPackage("base")
@Namespace("/")
public abstract class Page extends ActionSupport {

	private static final long serialVersionUID = 2879066562983411258L;

	public abstract List<IButton> getButtons();

	public abstract void onClick(String eventId, String recid);

	public String getRequestParam(String key) {
		return getRequest().getParameter(key);
	}

	public String[] getRequestParams(String key) {
		return getRequest().getParameterValues(key);
	}

	public HttpServletResponse getResponse() {
		return ServletActionContext.getResponse();
	}

	public HttpServletRequest getRequest() {
		return ServletActionContext.getRequest();
	}

	public final HttpSession getHttpSession() {
		return getRequest().getSession();
	}

	/**
	 * Thread-bound session from com.lorleno.core.server.service, not the servlet HttpSession. For
	 * actions of the package "base", SessionInterceptor binds the one kept in the HttpSession.
	 */
	public final Session getSession() {
		return Session.getSession();
	}

	/**
	 * A null message writes the text "null", because String.valueOf of a null reference gives
	 * that; otherwise JSONObject builds the object from the message's bean getters.
	 */
	public final void outResponseMessage(IResponseMessage msg)
			throws JSONException {
		JSONObject json = null;
		if (msg != null) {
			json = new JSONObject(msg);
		}
		outString(String.valueOf(json));
	}

	public final void outString(String str) {
		try {
			// The encoding is set before getWriter, because a servlet writer's charset is fixed
			// once it has been obtained.
			getResponse().setCharacterEncoding("utf8");
			getResponse().getWriter().write(str);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
