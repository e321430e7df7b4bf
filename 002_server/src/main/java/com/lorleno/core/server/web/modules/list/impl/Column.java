/*
 * Mutable bean that backs the IColumn getters. Each value is stored exactly as given, except the
 * formatter, which is wrapped in a JsFunction when it is set. Unset text fields read null, the
 * width 0 and sortable false.
 */
package com.lorleno.core.server.web.modules.list.impl;

import com.lorleno.core.server.web.modules.list.JsFunction;
import com.lorleno.core.server.web.modules.list.intf.IColumn;

/**
 * One list column; written to the page as a datagrid column object by its getters.
 */
public class Column implements IColumn {
	private String field;
	private String title;
	private int width;
	private boolean sortable;
	/**
	 * Only settable from a String; no setter takes a JsFunction directly.
	 */
	private JsFunction formatter;
	private int sortNum;
	private String specialValue;

	@Override
	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public boolean isSortable() {
		return sortable;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

	@Override
	public JsFunction getFormatter() {
		return formatter;
	}

	/**
	 * The name of a page js function; it is written unquoted.
	 */
	public void setFormatter(String formatter) {
		// Builds a new JsFunction on each call and passes the string on unchecked; whether it is
		// written unquoted depends on how JsFunction is serialized.
		this.formatter = new JsFunction(formatter);
	}

	@Override
	public int getSortNum() {
		return sortNum;
	}

	public void setSortNum(int sortNum) {
		this.sortNum = sortNum;
	}

	@Override
	public String getSpecialValue() {
		return specialValue;
	}

	public void setSpecialValue(String specialValue) {
		this.specialValue = specialValue;
	}
}
