/*
 * Result of a server-side action: a success flag and message text.
 */
package com.lorleno.core.server.web.modules.message;

public interface IResponseMessage {
	public boolean isSuccess();

	public String getMessage();
}
