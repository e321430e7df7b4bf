/*
 * Round-trips values through JSONConvertor2's wire form. Each test serializes a value, turns it
 * into a string, parses that string back with org.json and then deserializes it, so only what
 * survives the text form counts. The cases are a plain object with a non-ASCII string and an int
 * array, a mixed array that includes null and a Class, and a generic list whose element type is
 * passed as a Gson parameterized type.
 */
package com.lorleno.core.utils.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class JSONConvertor2Test {

	public static class Point {
		String name;
		int[] xy;
	}

	@Test
	public void objectEnvelopeRoundTrip() {
		Point p = new Point();
		p.name = "起点";
		p.xy = new int[] { 3, -4 };
		String wire = JSONConvertor2.serializable(p).toString();

		// unSerializable is given no target class, so the envelope itself must name the class to
		// build; the cast to Point relies on that.
		Point back = (Point) JSONConvertor2.unSerializable(new JSONObject(wire));
		assertEquals("起点", back.name);
		assertArrayEquals(new int[] { 3, -4 }, back.xy);
	}

	@Test
	public void arrayOfMixedValuesRoundTrip() {
		String wire = JSONConvertor2.serializableArray("text", 42, null, String.class, 2.5d).toString();

		// The five slots come back in order and with their types: a String, an Integer, null, a
		// Class and a Double.
		Object[] back = JSONConvertor2.unSerializableArray(new JSONArray(wire));
		assertEquals(5, back.length);
		assertEquals("text", back[0]);
		assertEquals(42, back[1]);
		assertNull(back[2]);
		assertEquals(String.class, back[3]);
		assertEquals(2.5d, back[4]);
	}

	@Test
	public void listKeepsItsElementTypeAndNullStaysNull() {
		Point p = new Point();
		p.name = "a";
		List<Point> list = new ArrayList<Point>();
		list.add(p);
		// The element type Point is passed in explicitly because a list's runtime class carries no
		// element type, and the test then checks that the element comes back as a Point.
		Type type = $Gson$Types.newParameterizedTypeWithOwner(null, ArrayList.class, new Type[] { Point.class });
		String wire = JSONConvertor2.serializable(list, type, true).toString();

		List<?> back = (List<?>) JSONConvertor2.unAutoSerializable(new JSONObject(wire), List.class);
		assertEquals("a", ((Point) back.get(0)).name);
		// Serializing null and reading it back as a Point yields null, not an empty instance.
		assertNull(JSONConvertor2.unAutoSerializable(JSONConvertor2.serializable(null), Point.class));
	}
}
