/*
 * Open API handler that answers a map whose key hello holds the first name parameter; a missing or
 * empty name throws IllegalArgumentException.
 */
package com.lorleno.example;

import com.lorleno.core.server.open.IOpenService;

import java.util.HashMap;
import java.util.Map;

/**
 * 开放api示例: GET /openapi/hello?key=...&name=...
 */
public class ExampleOpenService implements IOpenService {

	@Override
	public Object execute(String key, Map<String, String[]> parameterMap) throws Throwable {
		String[] name = parameterMap.get("name");
		if (name == null || name.length == 0)
			throw new IllegalArgumentException("缺少参数name");
		Map<String, String> data = new HashMap<String, String>();
		data.put("hello", name[0]);
		return data;
	}
}
