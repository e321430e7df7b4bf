/*
 * Serves the new-note form: onCreate builds the form items from an empty Note and adds a save
 * button. A save click reads the submitted values into a Note, gives it a new recid, creates it
 * through the note service and writes back a JSON result.
 */
package com.lorleno.example.action;

import com.lorleno.core.server.service.ServiceFactory;
import com.lorleno.core.server.web.modules.SimpleFormPage;
import com.lorleno.core.server.web.modules.button.impl.OkButtonType;
import com.lorleno.core.server.web.modules.exception.WebException;
import com.lorleno.core.server.web.modules.intf.IObjectData;
import com.lorleno.example.INoteService;
import com.lorleno.example.Note;

import java.util.List;

import org.json.JSONObject;

/**
 * 新建便签: /note-form
 */
public class NoteForm extends SimpleFormPage<Note> {
	private static final long serialVersionUID = 1L;

	@Override
	protected void onCreate(String id, String recid) {
		try {
			setItems(makeItem(new Note()));
		} catch (WebException e) {
			// The page cannot be built without its items, so the checked error is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
		addButton(new NoteButton("save", "保存", null, new OkButtonType()));
	}

	@Override
	public void onClick(String eventId, String content) {
		if ("save".equals(eventId)) {
			Note note = assignment(Note.class);
			// An empty parent field becomes null, so the note gets no parent rather than an empty
			// recid.
			if (note.getParent() != null && note.getParent().isEmpty()) {
				note.setParent(null);
			}
			note.setRecid();
			JSONObject result = new JSONObject();
			try {
				// On success the reply carries success set to create's result together with the
				// new recid. On failure it carries false and the exception message, which
				// String.valueOf turns into the text "null" when the exception has no message.
				result.put("success", ServiceFactory.instance(INoteService.class).create(note)).put("recid", note.getRecid());
			} catch (Exception e) {
				result.put("success", false).put("message", String.valueOf(e.getMessage()));
			}
			outString(result.toString());
		}
	}

	@Override
	public List<IObjectData<?>> addIObjectData() {
		return null;
	}
}
