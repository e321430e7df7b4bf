/*
 * Parses the first element of the string array into an Integer with Integer.parseInt, so strs must
 * hold at least one numeric element.
 */
package com.lorleno.core.server.web.modules.impl;

import com.lorleno.core.server.web.modules.intf.IObjectData;

public class IntObjectData implements IObjectData<Integer> {

	@Override
	public boolean equals(Class<Integer> clazz) {
		return false;
	}

	@Override
	public Integer parseData(String[] strs) {
		return Integer.parseInt(strs[0]);
	}

}
