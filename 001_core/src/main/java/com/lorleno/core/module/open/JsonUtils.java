/*
 * Holds one Gson instance, built once with the Base64 byte-array adapter, and offers conversions
 * to JSON and from strings, streams and readers into a given class.
 */
package com.lorleno.core.module.open;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

public class JsonUtils {

	private static final Gson gson;

	static {
		GsonBuilder gb = new GsonBuilder();
		// The hierarchy registration covers byte[] and any subtype of it.
		gb.registerTypeHierarchyAdapter(byte[].class, new ByteArrayAdapter());
		gson = gb.create();
	}

	public static String toJson(Object obj) {
		return gson.toJson(obj);
	}

	public static <T> T fromJson(String json, Class<T> c) {
		// Strings longer than 1024 characters are parsed through a StringReader and shorter ones
		// directly; both paths produce the same object.
		if (json.length() > 1024) {
			StringReader sr = new StringReader(json);
			try {
				return gson.fromJson(sr, c);
			} finally {
				sr.close();
			}
		} else {
			return gson.fromJson(json, c);
		}
	}

	public static <T> T fromJson(InputStream in, Class<T> c) {
		// Streams default to the "utf8" charset.
		return fromJson(in, c, "utf8");
	}

	public static <T> T fromJson(InputStream in, Class<T> c, String charset) {
		try {
			InputStreamReader isr = new InputStreamReader(in, charset);

			try {
				return gson.fromJson(isr, c);
			} finally {
				try {
					// Closing the reader also closes the stream it wraps; a failure there is
					// ignored.
					isr.close();
				} catch (IOException e) {
				}
			}
		} catch (UnsupportedEncodingException e) {
			// An unsupported charset name is printed and null is returned.
			e.printStackTrace();
		}
		return null;
	}

	public static <T> T fromJson(BufferedReader br, Class<T> c) {
		return gson.fromJson(br, c);
	}
}
