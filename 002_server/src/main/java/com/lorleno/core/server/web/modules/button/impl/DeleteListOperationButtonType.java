/*
 * Look for a row delete icon: the CSS class carries the icon itself, so icon and style are null.
 */
package com.lorleno.core.server.web.modules.button.impl;

import com.lorleno.core.server.web.modules.button.IButtonType;

public class DeleteListOperationButtonType implements IButtonType {
	@Override
	public String getButtonClass() {
		return "iconImg ext-icon-note_delete";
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
