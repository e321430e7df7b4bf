/*
 * Fixed look for a cancel button: the easyui linkbutton class with the cancel icon and a style
 * 90px wide, offset from its neighbours.
 */
package com.lorleno.core.server.web.modules.button.impl;

import com.lorleno.core.server.web.modules.button.IButtonType;

public class CancelButtonType implements IButtonType {

	@Override
	public String getButtonClass() {
		return "easyui-linkbutton";
	}

	@Override
	public String getButtonIcon() {
		return "icon-cancel";
	}

	@Override
	public String getButtonStyle() {
		return "width: 90px;margin-left: 20px; margin-top: 10px;";
	}

}
