/*
 * The implementations return fixed strings, one each for text, search box and date-time inputs.
 */
package com.lorleno.core.server.web.modules.search;

/**
 * 搜索项<input>所用的class与style
 */
public interface ISearchItemType {
	public String getSearchItemClass();

	public String getSearchItemStyle();
}
