package com.lorleno.core.utils.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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

		Point back = (Point) JSONConvertor2.unSerializable(new JSONObject(wire));
		assertEquals("起点", back.name);
		assertArrayEquals(new int[] { 3, -4 }, back.xy);
	}

	@Test
	public void arrayOfMixedValuesRoundTrip() {
		String wire = JSONConvertor2.serializableArray("text", 42, null, String.class, 2.5d).toString();

		Object[] back = JSONConvertor2.unSerializableArray(new JSONArray(wire));
		assertEquals(5, back.length);
		assertEquals("text", back[0]);
		assertEquals(42, back[1]);
		assertNull(back[2]);
		assertEquals(String.class, back[3]);
		assertEquals(2.5d, back[4]);
	}
}
