/*
 * Pairs an array of values with an array of classes; only the classes can be read back here.
 */
package com.lorleno.core.utils.json;

/**
 * 反序列化后的参数值及其类型, 用于按参数类型匹配重载方法
 */
public class JsonArrayResult {

	private Object[] objs;
	private Class<?>[] paramClass;

	public void setObjs(Object[] objs) {
		this.objs = objs;
	}

	public Class<?>[] getParamClass() {
		return paramClass;
	}

	public void setParamClass(Class<?>[] paramClass) {
		this.paramClass = paramClass;
	}
}
