/*
 * Acknowledgement naming the request it answers; SimpleRmisOOListener looks up requestId in its
 * cache, on the same connection, to mark that request confirmed.
 */
package com.lorleno.core.rmis.javaoo.impl;

import com.lorleno.core.rmis.javaoo.IRmisOOResp;

import java.util.UUID;

/**
 * RMIS确认消息
 *
 */
public class RmisConfirm implements IRmisOOResp {
	private static final long serialVersionUID = 114081806755113769L;
	private final String id = UUID.randomUUID().toString();

	private final String requestId;
	public RmisConfirm(String requestId) {
		this.requestId = requestId;
	}
	public String getId() {
		return id;
	}
	public String getRequestId() {
		return requestId;
	}

}
