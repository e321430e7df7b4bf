/*
 * Combobox input tag, using the easyui combobox class with a fixed 30px height.
 */
package com.lorleno.core.server.web.modules.form.impl;

import com.lorleno.core.server.web.IFormItemType;

public class ComboboxTagType implements IFormItemType {

	@Override
	public String getTagClass() {
		return "easyui-combobox";
	}

	@Override
	public String getTagStyle() {
		return "height:30px;";
	}
}
