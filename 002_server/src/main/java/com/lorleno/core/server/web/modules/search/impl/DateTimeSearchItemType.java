/*
 * Search item type for a date-time input, returning the easyui-datetimebox class and a fixed 155px
 * width style.
 */
package com.lorleno.core.server.web.modules.search.impl;

import com.lorleno.core.server.web.modules.search.ISearchItemType;

public class DateTimeSearchItemType implements ISearchItemType {
	@Override
	public String getSearchItemClass() {
		return "easyui-datetimebox";
	}

	@Override
	public String getSearchItemStyle() {
		return "width: 155px";
	}
}
