/*
 * Mutable bean that backs the IFormItem getters with private fields, each field with one public
 * setter. The getters read only from these fields: no value is derived, checked or linked to
 * another. An item is built empty and filled field by field, so a getter whose setter never ran
 * returns the Java default.
 */
package com.lorleno.core.server.web.modules.form.impl;

import com.lorleno.core.server.web.IFormItemType;
import com.lorleno.core.server.web.modules.form.IFormItem;
import com.lorleno.core.server.web.modules.form.OptionsData;

/**
 * Plain form item, filled by SimpleFormPage from @PageFormItem.
 */
public class FormItem implements IFormItem {
	/**
	 * Reference fields start null, the four booleans false and sortNum 0 until their setters run.
	 */
	private String label;
	private String filedName;
	private String type;
	private boolean multiline;
	private String prompt;
	private String valiReg;
	private String errorHint;
	/**
	 * Both itemType and type are stored apart; setting one leaves the other unchanged, and nothing
	 * here makes them agree.
	 */
	private IFormItemType itemType;
	/**
	 * The array is stored and returned by reference, so changing its elements after
	 * setSelectOptions changes this item as well.
	 */
	private OptionsData[] selectOptions;
	private String filedValue;
	private boolean required;
	private boolean editAble;
	private boolean multiple;
	private String url;
	/**
	 * No range or uniqueness check; two items may hold the same sortNum.
	 */
	private int sortNum;

	@Override
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String getFiledName() {
		return filedName;
	}

	public void setFiledName(String filedName) {
		this.filedName = filedName;
	}

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public boolean isMultiline() {
		return multiline;
	}

	public void setMultiline(boolean multiline) {
		this.multiline = multiline;
	}

	@Override
	public String getPrompt() {
		return prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	@Override
	public String getValiReg() {
		return valiReg;
	}

	public void setValiReg(String valiReg) {
		this.valiReg = valiReg;
	}

	@Override
	public String getErrorHint() {
		return errorHint;
	}

	public void setErrorHint(String errorHint) {
		this.errorHint = errorHint;
	}

	@Override
	public IFormItemType getItemType() {
		return itemType;
	}

	public void setItemType(IFormItemType itemType) {
		this.itemType = itemType;
	}

	@Override
	public OptionsData[] getSelectOptions() {
		return selectOptions;
	}

	/**
	 * Null is accepted and handed back unchanged by getSelectOptions.
	 */
	public void setSelectOptions(OptionsData[] selectOptions) {
		this.selectOptions = selectOptions;
	}

	@Override
	public String getFiledValue() {
		return filedValue;
	}

	public void setFiledValue(String filedValue) {
		this.filedValue = filedValue;
	}

	@Override
	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	@Override
	public boolean isEditAble() {
		return editAble;
	}

	public void setEditAble(boolean editAble) {
		this.editAble = editAble;
	}

	@Override
	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	@Override
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public int getSortNum() {
		return sortNum;
	}

	public void setSortNum(int sortNum) {
		this.sortNum = sortNum;
	}
}
