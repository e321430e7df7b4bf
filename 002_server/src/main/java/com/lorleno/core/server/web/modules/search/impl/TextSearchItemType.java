/*
 * Search item type for a plain text input, returning the easyui-textbox class and a fixed 155px
 * width style.
 */
package com.lorleno.core.server.web.modules.search.impl;

import com.lorleno.core.server.web.modules.search.ISearchItemType;

public class TextSearchItemType implements ISearchItemType {

	@Override
	public String getSearchItemClass() {
		return "easyui-textbox";
	}

	@Override
	public String getSearchItemStyle() {
		return "width: 155px";
	}

}
