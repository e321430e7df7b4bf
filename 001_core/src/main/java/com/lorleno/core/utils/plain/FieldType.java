/*
 * Names the column value types and parses a value's text form into the matching Java object.
 */
package com.lorleno.core.utils.plain;

import com.lorleno.core.utils.json.base64.Base64;

/** 字段类型 */
public enum FieldType{
	INT, SHORT, LONG, DOUBLE, FLOAT, STRING, UUID, DATE, BYTEARRAY;

	/**
	 * 由字符串转为对象, 转换失败时返回null.
	 */
	public Object toObject(String text){
		// Any parse failure, such as "abc" for INT, prints its trace and returns null. STRING
		// returns the text unchanged, and DATE parses as a long, the form BeanUtils stores dates
		// in.
		Object obj = null;
		try {
			switch (this) {
			case BYTEARRAY:
				obj = Base64.decode(text);
				break;
			case DATE:
				obj = Long.parseLong(text);
				break;
			case DOUBLE:
				obj = Double.parseDouble(text);
				break;
			case FLOAT:
				obj = Float.parseFloat(text);
				break;
			case INT:
				obj = Integer.parseInt(text);
				break;
			case LONG:
				obj = Long.parseLong(text);
				break;
			case SHORT:
				obj = Short.parseShort(text);
				break;
			case STRING:
				obj = text;
				break;
			case UUID:
				obj = UUIDUtils.valueOf(text);
				break;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return obj;
	}
}
