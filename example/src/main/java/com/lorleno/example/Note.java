package com.lorleno.example;

import com.lorleno.core.orm.DBColumn;
import com.lorleno.core.orm.DBTable;
import com.lorleno.core.orm.SimpleORMBean;

/**
 * 示例实体: 便签
 */
@DBTable(name = "example_note")
public class Note extends SimpleORMBean {
	private static final long serialVersionUID = 1L;

	@DBColumn(length = 64)
	private String title;

	private String content;

	private int amount;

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
}
