/*
 * Describes one tree node: id, parent id, label text, open or closed state, check flag, icon
 * class, free-form attributes and child nodes, which allows nested trees.
 */
package com.lorleno.core.server.web.modules.tree;

import java.util.List;

public interface ITreeItem {

	public String getId();

	public String getText();

	/**
	 * 状态（open:打开，closed:关闭）
	 * @return
	 */
	public String getState();

	public boolean isChecked();

	/**
	 * 自由定制的属性
	 * @return
	 */
	public Object getAttributes();

	public List<ITreeItem> getChildren();

	/**
	 * 图标样式类
	 */
	public String getIconCls();
	
	public String getPid();
}
