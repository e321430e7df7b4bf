/*
 * Builds the select options for one reflected field of a given object.
 */
package com.lorleno.core.server.web;

import com.lorleno.core.server.web.modules.form.OptionsData;

import java.lang.reflect.Field;

public interface ISelectOptionsData {

	public <T> OptionsData[] getOptionDatas(T object, Field field);
	
}
