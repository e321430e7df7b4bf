/*
 * One selectable option for a form item: a record id paired with its display value, both null
 * until set.
 */
package com.lorleno.core.server.web.modules.form;

public class OptionsData {
	private String recid;
	private String value;

	public String getRecid() {
		return recid;
	}

	public void setRecid(String recid) {
		this.recid = recid;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
