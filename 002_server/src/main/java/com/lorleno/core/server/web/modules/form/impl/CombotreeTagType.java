/*
 * Combotree input tag, using the easyui combotree class with a fixed 30px height.
 */
package com.lorleno.core.server.web.modules.form.impl;

import com.lorleno.core.server.web.IFormItemType;

public class CombotreeTagType implements IFormItemType {

	@Override
	public String getTagClass() {
		return "easyui-combotree";
	}

	@Override
	public String getTagStyle() {
		return "height:30px";
	}
}
