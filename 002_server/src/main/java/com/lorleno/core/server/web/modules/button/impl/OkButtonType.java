/*
 * OK button look: the linkbutton class plus an extra c6 class and the ok icon, with the same 90px
 * offset style as Cancel.
 */
package com.lorleno.core.server.web.modules.button.impl;

import com.lorleno.core.server.web.modules.button.IButtonType;

public class OkButtonType implements IButtonType {

	@Override
	public String getButtonClass() {
		return "easyui-linkbutton c6";
	}

	@Override
	public String getButtonIcon() {
		return "icon-ok";
	}

	@Override
	public String getButtonStyle() {
		return "width: 90px;margin-left: 20px; margin-top: 10px;";
	}

}
