/*
 * Builds the note tree as a flat array in which every stored note becomes one node. Each node's id
 * is the note's recid, its text is the title and its parent id is the parent field, so nesting
 * comes only from those parent ids. Every node is open and unchecked and reports no children,
 * attributes or icon.
 */
package com.lorleno.example.action;

import com.lorleno.core.server.web.modules.SimpleTree;
import com.lorleno.core.server.web.modules.tree.ITreeItem;
import com.lorleno.example.Note;

import java.util.List;

/**
 * 便签树: /note-tree, 节点的pid是上级便签
 */
public class NoteTree extends SimpleTree<Note> {
	private static final long serialVersionUID = 1L;

	@Override
	protected ITreeItem[] makeTree() {
		// One node is made per note in the returned order, so the array length equals the note
		// count.
		Note[] notes = simpleTreeService.getAllTreeNode(getTClass());
		ITreeItem[] items = new ITreeItem[notes.length];
		for (int i = 0; i < notes.length; i++) {
			items[i] = new Node(notes[i]);
		}
		return items;
	}

	public static class Node implements ITreeItem {
		private final Note note;

		Node(Note note) {
			this.note = note;
		}

		@Override
		public String getId() {
			return note.getRecid();
		}

		@Override
		public String getText() {
			return note.getTitle();
		}

		@Override
		public String getState() {
			return "open";
		}

		@Override
		public boolean isChecked() {
			return false;
		}

		@Override
		public Object getAttributes() {
			return null;
		}

		@Override
		public List<ITreeItem> getChildren() {
			return null;
		}

		@Override
		public String getIconCls() {
			return null;
		}

		@Override
		public String getPid() {
			// Returns the parent recid as stored; NoteForm saves null instead of an empty string
			// when no parent is given.
			return note.getParent();
		}
	}
}
