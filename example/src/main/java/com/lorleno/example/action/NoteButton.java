/*
 * Holds the fixed values of a simple page button, all given at construction. The title doubles as
 * the name, and the dialog type, request type and close behaviour are fixed at 0, 0 and false.
 * NoteList uses it with a url to open the form, and NoteForm uses it without a url for its save
 * event.
 */
package com.lorleno.example.action;

import com.lorleno.core.server.web.modules.button.IButton;
import com.lorleno.core.server.web.modules.button.IButtonType;
import com.lorleno.core.server.web.modules.dialog.IDialog;

/**
 * 页面按钮: 有url时打开url, 否则把按钮id发给当前页面
 */
public class NoteButton implements IButton {
	private final String id;
	private final String title;
	private final String url;
	private final IButtonType type;

	public NoteButton(String id, String title, String url, IButtonType type) {
		this.id = id;
		this.title = title;
		this.url = url;
		this.type = type;
	}

	@Override
	public IButtonType getType() {
		return type;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getName() {
		return title;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public int getDialogType() {
		return 0;
	}

	@Override
	public void addDialog(IDialog dialog) {
	}

	@Override
	public int getRequestType() {
		return 0;
	}

	@Override
	public boolean isClosePage() {
		return false;
	}
}
