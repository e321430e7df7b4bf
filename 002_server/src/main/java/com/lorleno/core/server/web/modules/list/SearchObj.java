package com.lorleno.core.server.web.modules.list;

/**
 * A default search condition: appended as "and field operator ?" with content as the parameter.
 */
public class SearchObj {
	private final String field;
	private final String operator;
	private final Object content;

	public SearchObj(String field, String operator, Object content) {
		this.field = field;
		this.operator = operator;
		this.content = content;
	}

	public String getField() {
		return field;
	}

	public String getOperator() {
		return operator;
	}

	public Object getContent() {
		return content;
	}
}
