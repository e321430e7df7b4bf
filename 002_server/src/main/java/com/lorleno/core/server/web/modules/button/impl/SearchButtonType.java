/*
 * Fixed look for a search button: the easyui linkbutton class with a zoom icon and no inline
 * style.
 */
package com.lorleno.core.server.web.modules.button.impl;

import com.lorleno.core.server.web.modules.button.IButtonType;

public class SearchButtonType implements IButtonType {

	@Override
	public String getButtonClass() {
		return "easyui-linkbutton";
	}

	@Override
	public String getButtonIcon() {
		return "ext-icon-zoom";
	}

	@Override
	public String getButtonStyle() {
		return null;
	}

}
