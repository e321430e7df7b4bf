/*
 * Date-time input tag, using the easyui datetimebox class with a fixed 30px height.
 */
package com.lorleno.core.server.web.modules.form.impl;

import com.lorleno.core.server.web.IFormItemType;

public class DateTimeTagType implements IFormItemType {

	@Override
	public String getTagClass() {
		return "easyui-datetimebox";
	}

	@Override
	public String getTagStyle() {
		return "height:30px;";
	}
}
