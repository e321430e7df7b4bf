/*
 * Finds public methods, inherited ones included since it uses getMethods, by name. The overloads
 * narrow in a chain: the type-based lookup calls the count-based lookup, which calls the name-only
 * lookup. Type matching treats a wrapper class and its primitive as equal in either direction, and
 * a null entry matches any parameter type.
 */
package com.lorleno.core.utils.plain;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MethodUtils {
	/**
	 * 获得一个类中相同名字的所有方法
	 * @param clazz 类
	 * @param methodName 方法的名称
	 */
	public static Method[] getMethod(Class<?> clazz, String methodName){
		Method[] methods = clazz.getMethods();
		if(null==methods) return new Method[0];
		List<Method> list = new ArrayList<Method>(methods.length);
		for(Method m:methods){
			if(m.getName().equals(methodName))
			list.add(m);
		}
		return list.toArray(new Method[list.size()]);
	}
	public static Method[] getMethod(Class<?> clazz, String methodName, int paramCount){
		Method[] methods = getMethod(clazz, methodName);
		List<Method> list = new ArrayList<Method>(methods.length);
		for(Method m:methods) if(m.getParameterTypes().length==paramCount) list.add(m);
		return list.toArray(new Method[list.size()]);
	}
	public static Method[] getMethod(Class<?> clazz, String methodName, Class<?>...paramClass){
		// A null or empty paramClass means only methods with zero parameters are returned.
		Method[] methods = getMethod(clazz, methodName, null==paramClass?0:paramClass.length);
		if(null==paramClass||0==paramClass.length) return methods;
		List<Method> list = new ArrayList<Method>(methods.length);
		for(Method m:methods){
			Class<?>[] tClass = m.getParameterTypes();
			search:{
			// Both arrays have the same length because of the count filter above, so indexing is
			// in range.
			for(int i=0;i<tClass.length;i++){
				Class<?> p = paramClass[i], t = tClass[i];
				// Checked both ways, so {Integer.class, null} matches foo(int, String). A subclass
				// does not match its superclass, so String does not match an Object parameter.
				if(equals(p, t)) continue;
				if(equals(t, p)) continue;
				break search;
			}
			list.add(m);
			}
		}
		return list.toArray(new Method[list.size()]);
	}

	private static boolean equals(Class<?> p, Class<?> t) {
		if(null==p) return true;
		if(p.equals(t)) return true;
		if(p.equals(Integer.class)) return t.equals(int.class);
		if(p.equals(Long.class)) return t.equals(long.class);
		if(p.equals(Float.class)) return t.equals(float.class);
		if(p.equals(Double.class)) return t.equals(double.class);
		if(p.equals(Byte.class)) return t.equals(byte.class);
		if(p.equals(Short.class)) return t.equals(short.class);
		if(p.equals(Character.class)) return t.equals(char.class);
		if(p.equals(Boolean.class)) return t.equals(boolean.class);
		
		return false;
	}
}
