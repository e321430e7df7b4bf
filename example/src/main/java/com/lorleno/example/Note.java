/*
 * Defines the note entity stored in table example_note and shown as both a sortable list and an
 * entry form, with columns and form fields ordered by their sortNum values 1 to 4. The title is
 * required in the form and limited to 64 in its database column. The parent field holds another
 * note's recid, which the list shows as that note's title and the tree uses as the node's parent
 * id.
 */
package com.lorleno.example;

import com.lorleno.core.orm.DBColumn;
import com.lorleno.core.orm.DBTable;
import com.lorleno.core.orm.SimpleORMBean;
import com.lorleno.core.page.PageColumn;
import com.lorleno.core.server.web.annotation.PageForm;
import com.lorleno.core.server.web.annotation.PageFormItem;

/**
 * 示例实体: 便签
 */
@DBTable(name = "example_note")
@PageForm(name = "便签")
public class Note extends SimpleORMBean {
	private static final long serialVersionUID = 1L;

	@DBColumn(length = 64)
	@PageColumn(title = "标题", sortable = true, sortNum = 1)
	@PageFormItem(label = "标题", required = true, sortNum = 1)
	private String title;

	@PageColumn(title = "内容", sortNum = 2)
	@PageFormItem(label = "内容", multiline = true, sortNum = 2)
	private String content;

	/**
	 * A primitive int, so a note whose amount is never set holds 0 rather than null.
	 */
	@PageColumn(title = "数量", sortable = true, sortNum = 3)
	@PageFormItem(label = "数量", sortNum = 3)
	private int amount;

	/**
	 * 上级便签的recid; 列表中显示上级的标题
	 */
	@PageColumn(title = "上级", sortNum = 4, specialValue = "example_note$title")
	@PageFormItem(label = "上级recid", sortNum = 4)
	private String parent;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}
}
