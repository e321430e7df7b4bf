/*
 * Linkbutton look with an empty icon string rather than null, and the same 90px offset style as OK
 * and Cancel.
 */
package com.lorleno.core.server.web.modules.button.impl;

import com.lorleno.core.server.web.modules.button.IButtonType;

public class NoIconButtonType implements IButtonType {

	@Override
	public String getButtonClass() {
		return "easyui-linkbutton";
	}

	@Override
	public String getButtonIcon() {
		return "";
	}

	@Override
	public String getButtonStyle() {
		return "width: 90px;margin-left: 20px; margin-top: 10px;";
	}

}
