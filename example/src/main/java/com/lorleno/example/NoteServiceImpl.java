/*
 * Implements the note service on top of the generic entity service. login checks the application's
 * remote users and opens a session that stores the user name, and whoami reads that name back from
 * the current session. The remaining methods create, list and count notes through the inherited
 * ORM.
 */
package com.lorleno.example;

import com.lorleno.core.server.Application;
import com.lorleno.core.server.Application.RemoteUser;
import com.lorleno.core.server.service.Session;
import com.lorleno.core.server.service.SimpleService2;

import java.util.ArrayList;
import java.util.List;

public class NoteServiceImpl extends SimpleService2<Note> implements INoteService {

	/**
	 * Session attribute key written by login and read by whoami.
	 */
	private static final String USER = "username";

	@Override
	public String login(String username, String password) throws Exception {
		for (RemoteUser u : Application.getApplication().getRemoteUser()) {
			if (u.getUsername().equals(username) && u.getPassword().equals(password)) {
				Session session = Session.newSession();
				session.setAttribute(USER, username);
				return session.getId();
			}
		}
		throw new Exception("用户名或密码错误");
	}

	@Override
	public String hello(String name) {
		return "你好, " + name;
	}

	@Override
	public String whoami() {
		// This yields a name only when the current session is one that login filled; the cast
		// relies on login storing a String.
		return (String) Session.getSession().getAttribute(USER);
	}

	@Override
	public List<Note> createTwo(Note first, Note second) throws Exception {
		List<Note> list = new ArrayList<Note>();
		// Notes are validated and created one at a time, so a missing title on the second note
		// throws after the first is already created.
		for (Note n : new Note[] { first, second }) {
			if (n.getTitle() == null || n.getTitle().isEmpty()) {
				throw new IllegalArgumentException("标题不能为空");
			}
			// A fresh recid is assigned before create, and the same objects are returned, so
			// callers see the generated ids.
			n.setRecid();
			create(n);
			list.add(n);
		}
		return list;
	}

	@Override
	public List<Note> listAll() throws Exception {
		return getORM().getAll();
	}

	@Override
	public int countNotes() throws Exception {
		// Counts by loading every note and taking the list size.
		return getORM().getAll().size();
	}
}
