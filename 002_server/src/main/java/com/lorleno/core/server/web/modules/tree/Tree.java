/*
 * Base action for tree pages: execute runs OnCreate2 and returns none, so no view is rendered. It
 * reports no buttons, ignores click events and carries an id property. Subclasses implement node
 * creation and saving drag-and-drop moves.
 */
package com.lorleno.core.server.web.modules.tree;

import com.lorleno.core.server.web.Page;
import com.lorleno.core.server.web.modules.button.IButton;

import java.util.List;

public abstract class Tree extends Page {

	private static final long serialVersionUID = -2286096826639228714L;

	private String id;

	public String execute() {
		OnCreate2();

		return "none";// 直接返回JSON数据的可以使用none
	}

	/**
	 * id为节点传过来的id值,没有值时表示创建根节点
	 */
	@Deprecated
	public abstract void OnCreate(String id);

	/**
	 * 当前页面创建时触发
	 */
	public abstract void OnCreate2();

	/**
	 * 节点拖动后更新数据库
	 */
	public abstract void onDrop(String targetId, String sourceId, String point);

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public final List<IButton> getButtons() {
		return null;
	}

	@Override
	public void onClick(String event, String recid) {
	}
}
