/*
 * Servlet-session-like contract: id, creation and last-access times, timeout, attributes,
 * invalidation, owning user and bound request.
 */
package com.lorleno.core.server.session;

import javax.servlet.http.HttpServletRequest;

public interface ISession {

	public long getCreationTime();

	public String getId();

	public long getLastAccessedTime();

	public HttpServletRequest getHttpServletRequest();

	/**
	 * The Session implementation counts this in milliseconds.
	 */
	public void setMaxInactiveInterval(int timeout);

	public int getMaxInactiveInterval();

	public Object getAttribute(String key);

	public void setAttribute(String key, Object value);

	public void removeAttribute(String key);

	public void invalidate();

	public boolean isNew();

	public String getUserId();

}
