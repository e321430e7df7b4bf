package com.lorleno.core.server.web;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers for the web pages and their services.
 */
public class PageUtil {

	/**
	 * Removes attr from jo and from every object nested in it, such as tree children.
	 */
	public void removeAttr(JSONObject jo, String attr) throws JSONException {
		jo.remove(attr);
		for (String key : jo.keySet()) {
			removeAttr(jo.get(key), attr);
		}
	}

	private void removeAttr(Object value, String attr) throws JSONException {
		if (value instanceof JSONObject) {
			removeAttr((JSONObject) value, attr);
		} else if (value instanceof JSONArray) {
			JSONArray ja = (JSONArray) value;
			for (int i = 0; i < ja.length(); i++) {
				removeAttr(ja.get(i), attr);
			}
		}
	}

	/**
	 * True when the whole of str matches regEx.
	 */
	public boolean regexUtil(String regEx, String str) {
		return Pattern.compile(regEx).matcher(str).matches();
	}
}
