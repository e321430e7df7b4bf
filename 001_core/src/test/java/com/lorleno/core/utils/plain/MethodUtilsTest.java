/*
 * Checks MethodUtils.getMethod on a class with four overloads of f. Lookups are by name alone, by
 * parameter count, and by parameter classes.
 */
package com.lorleno.core.utils.plain;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class MethodUtilsTest {

	public static class Target {
		public void f(int a) {
		}

		public void f(Integer a, String b) {
		}

		public void f(long a) {
		}

		public void f() {
		}
	}

	/**
	 * Asserts exactly one match and returns its parameter types' simple names joined by spaces, or
	 * "" when it takes none.
	 */
	private static String params(Method[] ms) {
		assertEquals(1, ms.length);
		StringBuilder sb = new StringBuilder();
		for (Class<?> c : ms[0].getParameterTypes())
			sb.append(c.getSimpleName()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void byNameCountAndClassesWithBoxing() {
		assertEquals(4, MethodUtils.getMethod(Target.class, "f").length);
		assertEquals(2, MethodUtils.getMethod(Target.class, "f", 1).length);
		// Matching boxes and unboxes both ways: Integer.class finds f(int) and int.class finds
		// f(Integer, String). A null class acts as a wildcard, and a null array picks f().
		// Object.class matches no Integer parameter.
		assertEquals("int", params(MethodUtils.getMethod(Target.class, "f", Integer.class)));
		assertEquals("long", params(MethodUtils.getMethod(Target.class, "f", long.class)));
		assertEquals("Integer String", params(MethodUtils.getMethod(Target.class, "f", int.class, String.class)));
		assertEquals("Integer String", params(MethodUtils.getMethod(Target.class, "f", null, String.class)));
		assertEquals("", params(MethodUtils.getMethod(Target.class, "f", (Class<?>[]) null)));
		assertEquals(0, MethodUtils.getMethod(Target.class, "f", Object.class, String.class).length);
	}
}
