/*
 * Single-line text tag, using the easyui textbox class with a fixed 30px height.
 */
package com.lorleno.core.server.web.modules.form.impl;

import com.lorleno.core.server.web.IFormItemType;

public class TextboxTagType  implements IFormItemType{

	@Override
	public String getTagClass() {
		return "easyui-textbox";
	}

	@Override
	public String getTagStyle() {
		return "height:30px;";
	}
	

}
