/*
 * Configures the note list page: searches match title and content with no default filter, and the
 * only button opens note-form to add a note. Rows have no operation buttons and no custom click
 * handling.
 */
package com.lorleno.example.action;

import com.lorleno.core.server.web.modules.SimpleListPage;
import com.lorleno.core.server.web.modules.button.IButton;
import com.lorleno.core.server.web.modules.button.IListOperationButton;
import com.lorleno.core.server.web.modules.button.impl.AddButtonType;
import com.lorleno.core.server.web.modules.list.SearchObj;
import com.lorleno.core.server.web.modules.message.IResponseMessage;
import com.lorleno.example.Note;

import java.util.Collections;
import java.util.List;

/**
 * 便签列表: /note-list
 */
public class NoteList extends SimpleListPage<Note> {
	private static final long serialVersionUID = 1L;

	@Override
	protected void onCreate(String buttonId, String recid) {
		super.onCreate(buttonId, recid);
		setTitle("便签列表");
	}

	@Override
	protected String[] getSearchField() {
		return new String[] { "title", "content" };
	}

	@Override
	protected boolean hasDefaultSearch() {
		// Returns false, which agrees with getDefaultSearch below supplying no default searches.
		return false;
	}

	@Override
	protected SearchObj[] getDefaultSearch() {
		return null;
	}

	@Override
	protected String getSearchPrompt() {
		return "标题或内容";
	}

	@Override
	protected List<IButton> makeButton() {
		// Pointing at note-form ties this list's add button to the NoteForm page.
		return Collections.<IButton> singletonList(new NoteButton("add", "新建", "note-form", new AddButtonType()));
	}

	@Override
	protected IResponseMessage onClick2(String event, String recid) {
		return null;
	}

	@Override
	public boolean hasOperation() {
		// The operation column is off, matching getOperation below returning null.
		return false;
	}

	@Override
	public IListOperationButton[] getOperation(Note obj, int index) {
		return null;
	}
}
