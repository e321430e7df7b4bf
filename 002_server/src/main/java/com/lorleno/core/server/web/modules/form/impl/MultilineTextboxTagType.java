/*
 * Multiline text tag, with the same easyui textbox class as a single-line box, set apart only by
 * its 80px height.
 */
package com.lorleno.core.server.web.modules.form.impl;

import com.lorleno.core.server.web.IFormItemType;

public class MultilineTextboxTagType implements IFormItemType {

	@Override
	public String getTagClass() {
		return "easyui-textbox";
	}

	@Override
	public String getTagStyle() {
		return "height:80px;";
	}
}
