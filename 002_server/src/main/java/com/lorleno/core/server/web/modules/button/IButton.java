/*
 * Describes a clickable page button: its look through an IButtonType, its id, title and name, the
 * URL requested on click, the dialog it opens, and its dialog and request types.
 */
package com.lorleno.core.server.web.modules.button;

import com.lorleno.core.server.web.IPageClosedHandler;
import com.lorleno.core.server.web.modules.dialog.IDialog;

public interface IButton extends IPageClosedHandler{
	public IButtonType getType();
	public String getId();
	public String getTitle();
	public String getName();
	public String getUrl();	//响应点击事件后，js发起请求的地址
	public int getDialogType();
	public void addDialog(IDialog dialog);	//即将弹出的窗口
	public int getRequestType();
}
