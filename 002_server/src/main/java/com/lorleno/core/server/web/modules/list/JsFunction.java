/*
 * Holds a function name and returns it unchanged from toJSONString, so a serializer that honors
 * JSONString can write the bare name as the value.
 */
package com.lorleno.core.server.web.modules.list;

import com.lorleno.core.utils.json.JSONString;

/**
 * 此类用于属性传递时转换为Js方法名
 */
public class JsFunction implements JSONString{
	
	private final String functionName;	
	
	public JsFunction(String functionName){
		this.functionName = functionName;
	}
	
	@Override
	public String toJSONString() {
		return functionName;
	}
	
}
