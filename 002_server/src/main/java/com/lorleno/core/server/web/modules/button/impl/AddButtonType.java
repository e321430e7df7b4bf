/*
 * Fixed look for an add button: the easyui linkbutton class with a note-add icon and no inline
 * style.
 */
package com.lorleno.core.server.web.modules.button.impl;

import com.lorleno.core.server.web.modules.button.IButtonType;

public class AddButtonType implements IButtonType {

	@Override
	public String getButtonClass() {
		return "easyui-linkbutton";
	}

	@Override
	public String getButtonIcon() {
		return "ext-icon-note_add";
	}

	@Override
	public String getButtonStyle() {
		return null;
	}

}
