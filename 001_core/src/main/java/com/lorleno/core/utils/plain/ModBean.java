/*
 * Holds a table name and an ordered list of ModColumn entries. Callers add, find and delete
 * entries by column name, then getBean turns the collected state into an entity through
 * BeanUtils.copy.
 */
package com.lorleno.core.utils.plain;

import com.lorleno.core.orm.exception.ORMException;

import java.util.ArrayList;
import java.util.List;

public class ModBean {

	/**
	 * Keeps insertion order and allows duplicate names; getModiColumns returns this same list, so
	 * changes made through it show up here.
	 */
	private List<ModColumn> modiColumns = new ArrayList<ModColumn>();
	private String tableName;

	public void addColumn(ModColumn modiColumn) {
		modiColumns.add(modiColumn);
	}

	public void addColumn(ModColumn... modiColumns) {
		if (modiColumns.length > 0)
			for (ModColumn modiColumn : modiColumns)
				addColumn(modiColumn);
	}

	public void addColumn(List<ModColumn> modiColumns) {
		// An empty list is skipped; all other entries are appended in their order.
		if (modiColumns.size() > 0)
			this.modiColumns.addAll(modiColumns);
	}

	public void deleteColumn(String name) {
		// A null or blank name is ignored.
		if (null == name || "".equals(name.trim()))
			return;
		for (int i = 0; i < this.modiColumns.size(); i++) {
			if (name.equals(this.modiColumns.get(i).getName()))
				this.modiColumns.remove(i--);
		}
	}

	public ModColumn queryColumn(String name) {
		if (null == name || "".equals(name.trim()))
			return null;
		// Returns the first match in list order, or null when no entry has this name.
		for (int i = 0; i < this.modiColumns.size(); i++) {
			if (this.modiColumns.get(i).getName().equals(name))
				return this.modiColumns.get(i);
		}
		return null;
	}

	public void clearColumns() {
		modiColumns.clear();
	}

	public List<ModColumn> getModiColumns() {
		return modiColumns;
	}

	public void setModiColumns(List<ModColumn> modiColumns) {
		this.modiColumns = modiColumns;
	}

	public <T> T getBean(Class<T> entityClass) throws ORMException {
		// Hands this bean and the target class to BeanUtils.copy and returns its result; an
		// ORMException from it passes to the caller.
		return BeanUtils.copy(this, entityClass);
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

}
