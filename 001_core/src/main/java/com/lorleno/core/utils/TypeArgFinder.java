/*
 * Finds which concrete class a subclass supplies for a type parameter of a generic superclass or
 * interface. It walks up the hierarchy and carries each level's type-variable bindings into the
 * next level. The public find orders its two classes and turns the resolved Type into a Class,
 * while getFieldClassGenricType reads a field's first type argument.
 */
package com.lorleno.core.utils;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * 查找泛型父类/接口的实际类型参数
 */
public class TypeArgFinder {

	/**
	 * 子类给泛型父类(或接口)第index个类型参数的实际class. 两个class的先后顺序不限, 其中一个须是另一个的父类型.
	 * 找不到或不是具体类型时返回null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> find(Class<?> a, Class<?> b, int index) {
		// If neither class is assignable from the other, b is treated as the parent, and the
		// search then finds nothing and returns null.
		Class<?> parent = a.isAssignableFrom(b) ? a : b;
		Class<?> child = parent == a ? b : a;
		Type t = find(child, parent, index, new HashMap<TypeVariable<?>, Type>());
		return (Class<T>) toClass(t);
	}

	private static Type find(Class<?> c, Class<?> parent, int index, Map<TypeVariable<?>, Type> vars) {
		if (c == null)
			return null;
		Type[] supers = new Type[c.getGenericInterfaces().length + 1];
		supers[0] = c.getGenericSuperclass();
		System.arraycopy(c.getGenericInterfaces(), 0, supers, 1, supers.length - 1);
		for (Type s : supers) {
			Class<?> raw;
			Map<TypeVariable<?>, Type> next = new HashMap<TypeVariable<?>, Type>();
			if (s instanceof ParameterizedType) {
				raw = (Class<?>) ((ParameterizedType) s).getRawType();
				Type[] args = ((ParameterizedType) s).getActualTypeArguments();
				TypeVariable<?>[] params = raw.getTypeParameters();
				for (int i = 0; i < args.length; i++) {
					// A variable bound lower down is replaced by its value: for A extends
					// B<String> and B<T> extends C<T>, the walk reaches C<T> with T bound to
					// String, so index 0 gives String.
					Type arg = args[i] instanceof TypeVariable && vars.containsKey(args[i]) ? vars.get(args[i]) : args[i];
					next.put(params[i], arg);
				}
				if (raw == parent)
					return index < args.length ? next.get(params[index]) : null;
			} else if (s instanceof Class) {
				raw = (Class<?>) s;
			} else {
				// A null generic superclass, as an interface has, ends up here and is skipped.
				continue;
			}
			if (parent.isAssignableFrom(raw)) {
				Type t = find(raw, parent, index, next);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	private static Class<?> toClass(Type t) {
		if (t instanceof Class)
			return (Class<?>) t;
		if (t instanceof ParameterizedType)
			return (Class<?>) ((ParameterizedType) t).getRawType();
		return null;
	}

	/**
	 * 集合属性的元素类型, 如List&lt;User&gt;得到User; 没有泛型时为Object
	 */
	public static Class<?> getFieldClassGenricType(Field field) {
		Type t = field.getGenericType();
		if (t instanceof ParameterizedType) {
			// Only the first argument is read, so Map<String, User> gives String.
			Class<?> c = toClass(((ParameterizedType) t).getActualTypeArguments()[0]);
			if (c != null)
				return c;
		}
		return Object.class;
	}
}
