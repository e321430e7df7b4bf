package com.lorleno.core.server.web.modules.search.impl;

import com.lorleno.core.server.web.modules.search.ISearchItem;
import com.lorleno.core.server.web.modules.search.ISearchItemType;

/**
 * One search input of a list page; its name is the key of its value in the paging queryKey.
 */
public class SearchItem implements ISearchItem {
	private String prompt;
	private String label;
	private ISearchItemType searchItemType;
	private String name;

	@Override
	public String getPrompt() {
		return prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	@Override
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public ISearchItemType getSearchItemType() {
		return searchItemType;
	}

	public void setSearchItemType(ISearchItemType searchItemType) {
		this.searchItemType = searchItemType;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
