/*
 * Describes one search field: prompt, label, input type and parameter name.
 */
package com.lorleno.core.server.web.modules.search;

public interface ISearchItem {
	public String getPrompt();

	public String getLabel();

	public ISearchItemType getSearchItemType();

	public String getName();
}
