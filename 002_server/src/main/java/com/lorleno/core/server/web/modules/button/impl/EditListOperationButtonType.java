/*
 * Look for a row edit icon: the CSS class carries the icon itself, so icon and style are null.
 */
package com.lorleno.core.server.web.modules.button.impl;

import com.lorleno.core.server.web.modules.button.IButtonType;

public class EditListOperationButtonType implements IButtonType {
	@Override
	public String getButtonClass() {
		return "iconImg ext-icon-note_edit";
	}
	
	@Override
	public String getButtonIcon() {
		return null;
	}

	@Override
	public String getButtonStyle() {
		return null;
	}
}
