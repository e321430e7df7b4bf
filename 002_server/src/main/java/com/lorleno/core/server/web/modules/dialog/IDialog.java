/*
 * A popup that a button can open, with a title, a message and the buttons it shows; each of those
 * buttons is also a page-closed handler.
 */
package com.lorleno.core.server.web.modules.dialog;

import com.lorleno.core.server.web.IPageClosedHandler;
import com.lorleno.core.server.web.modules.button.IButton;

public interface IDialog {
	
	public static interface IDialogButton extends IButton, IPageClosedHandler{}
	
	public String getTitle();
	public String getMessage();
	public void addButton(final IDialogButton button);
}
