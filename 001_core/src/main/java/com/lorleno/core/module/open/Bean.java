/*
 * Base record holding a string id and a creation time in epoch milliseconds; the no-argument
 * setters fill them with a random UUID and the current time.
 */
package com.lorleno.core.module.open;

import java.util.UUID;

public class Bean {
	private String recid;
	private long createDate;

	public String getRecid() {
		return recid;
	}

	public void setRecid(String recid) {
		this.recid = recid;
	}

	public void setRecid() {
		recid = UUID.randomUUID().toString();
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public void setCreateDate() {
		this.createDate = System.currentTimeMillis();
	}

}
