/*
 * Look for a row view icon: the CSS class carries the icon itself, so icon and style are null.
 */
package com.lorleno.core.server.web.modules.button.impl;

import com.lorleno.core.server.web.modules.button.IButtonType;

public class ShowListOperationButtonType implements IButtonType {
	@Override
	public String getButtonClass() {
		return "iconImg ext-icon-note";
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
