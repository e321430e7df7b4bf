/*
 * Struts action that answers, as JSON, the id of the session from getSession, the id of the
 * thread-bound session.Session and the HTTP session's maximum inactive interval, so a test can
 * compare these across requests.
 */
package com.lorleno.core.server.web.action;

import com.lorleno.core.server.session.Session;
import com.lorleno.core.server.web.Page;
import com.lorleno.core.server.web.modules.button.IButton;

import java.util.List;

import org.json.JSONObject;

/** /session-probe: the sessions a Struts action sees. */
public class SessionProbe extends Page {
	private static final long serialVersionUID = 1L;

	public String execute() {
		outString(new JSONObject().put("service", getSession().getId()).put("session", Session.getSession().getId())
				.put("interval", getHttpSession().getMaxInactiveInterval()).toString());
		// The body is already written by outString, so NONE is returned as the result name.
		return NONE;
	}

	@Override
	public List<IButton> getButtons() {
		return null;
	}

	@Override
	public void onClick(String eventId, String content) {
	}
}
