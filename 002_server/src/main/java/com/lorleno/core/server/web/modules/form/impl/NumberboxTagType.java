/*
 * Number input tag, using the easyui numberbox class with a fixed 30px height.
 */
package com.lorleno.core.server.web.modules.form.impl;

import com.lorleno.core.server.web.IFormItemType;

public class NumberboxTagType implements IFormItemType {

	@Override
	public String getTagClass() {
		return "easyui-numberbox";
	}

	@Override
	public String getTagStyle() {
		return "height:30px;";
	}
}
