package com.lorleno.core.server.web.modules.button;

/**
 * Supplies the CSS class, icon class and inline style a button is drawn with.
 */
public interface IButtonType {
	public String getButtonClass();
	public String getButtonIcon();
	public String getButtonStyle();
}
