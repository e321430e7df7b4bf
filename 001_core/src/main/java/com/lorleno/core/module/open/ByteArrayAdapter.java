/*
 * Gson adapter that writes byte arrays as one Base64 string and reads them back, so binary fields
 * travel as JSON text rather than as arrays of numbers. JsonUtils registers it for byte[] and its
 * subtypes.
 */
package com.lorleno.core.module.open;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lorleno.core.utils.json.base64.Base64;
import com.lorleno.core.utils.json.base64.Base64DecodingException;

import java.lang.reflect.Type;

public class ByteArrayAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {

	@Override
	public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		// Decoding happens only when the target type prints as "byte[]"; any other type gets null.
		if (typeOfT.toString()
				.equals("byte[]")) {
			String encoded = json.getAsString();
			try {
				return Base64.decode(encoded);
			} catch (Base64DecodingException e) {
				// Invalid Base64 is printed and the method falls through to null instead of
				// raising JsonParseException.
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
		// A null array becomes no element at all.
		if (null == src) {
			return null;
		}
		String encoded = Base64.encode(src);
		return new JsonPrimitive(encoded);
	}

}
