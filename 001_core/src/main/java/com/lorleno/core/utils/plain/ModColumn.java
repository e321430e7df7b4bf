/*
 * Mutable description of one column: its name, type, value and whether it is part of the key.
 */
package com.lorleno.core.utils.plain;

/** 包装对象的一列: 列名, 类型, 值, 是否主键 */
public class ModColumn {

	private String name;
	private FieldType type;
	private Object value;
	/**
	 * Defaults to false, so a column is not a key unless one is set.
	 */
	private boolean paimaryId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public FieldType getType() {
		return type;
	}

	public void setType(FieldType type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public boolean isPaimaryId() {
		return paimaryId;
	}

	public void setPaimaryId(boolean paimaryId) {
		this.paimaryId = paimaryId;
	}
}
