/*
 * Row delete button for list data. Callers set the title, request URL, dialog and close-page flag.
 * The type, id, dialog type and request type are fixed.
 */
package com.lorleno.core.server.web.modules.button.impl;

import com.lorleno.core.server.web.modules.button.IButtonType;
import com.lorleno.core.server.web.modules.button.IListOperationButton;
import com.lorleno.core.server.web.modules.dialog.IDialog;

public class DeleteListOperationButton implements IListOperationButton {
	private String title;
	private String url;
	private IDialog dialog;
	private boolean isClosePage;
	
	@Override
	public String getTitle() {
		return this.title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public IDialog getDialog() {
		return this.dialog;
	}

	@Override
	public void addDialog(IDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public String getUrl() {
		return this.url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public final IButtonType getType() {
		return new DeleteListOperationButtonType();
	}
	
	@Override
	public final String getId() {
		return "delete_operation_button";
	}

	@Override
	public final int getDialogType() {
		return 3;
	}

	@Deprecated
	@Override
	public String getName() {
		return null;
	}

	@Override
	public int getRequestType() {
		return 1;
	}

	@Override
	public boolean isClosePage() {
		return isClosePage;
	}

	public void setClosePage(boolean isClosePage) {
		this.isClosePage = isClosePage;
	}
}
