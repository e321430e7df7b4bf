/*
 * Describes one form field: its label, field name and value, input tag type, validation regex and
 * error hint, required, editable and multiple flags, select options, URL and sort order.
 */
package com.lorleno.core.server.web.modules.form;

import com.lorleno.core.server.web.IFormItemType;

public interface IFormItem {
	public String getLabel();

	public String getFiledName();

	public String getType();

	public boolean isMultiline();

	public String getPrompt();							//表单输入框的提示信息	
	public String getValiReg();							//正则表达式校验

	public String getErrorHint();
	
	public IFormItemType getItemType();
	
	public OptionsData[] getSelectOptions();
	public String getFiledValue();
	
	public boolean isRequired();

	public boolean isEditAble();

	public boolean isMultiple();
	public String getUrl();
	
	public int getSortNum();
}
