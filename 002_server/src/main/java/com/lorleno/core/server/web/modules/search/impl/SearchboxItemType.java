/*
 * Search item type for a search box input, returning the easyui-searchbox class and a fixed 155px
 * width style.
 */
package com.lorleno.core.server.web.modules.search.impl;

import com.lorleno.core.server.web.modules.search.ISearchItemType;

public class SearchboxItemType implements ISearchItemType {

	@Override
	public String getSearchItemClass() {
		return "easyui-searchbox";
	}

	@Override
	public String getSearchItemStyle() {
		return "width:155px;";
	}

}
