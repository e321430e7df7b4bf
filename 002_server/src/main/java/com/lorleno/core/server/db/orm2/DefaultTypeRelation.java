/*
 * Maps Java types to database column type strings, with a flag and default size for types that
 * take a length. Lookups go either from a Java class name or from a column type string, and both
 * scan the constants in declaration order.
 */
package com.lorleno.core.server.db.orm2;

import java.util.UUID;

/**
 * java 类型与数据库 类型关系的枚举类
 */
public enum DefaultTypeRelation {
	Boolean("boolean", false, boolean.class, Boolean.class),
	Int("int", false, int.class, Integer.class),
	Float("float", false, float.class, Float.class),
	Short("smallint", false, short.class, Short.class),
	Byte("binary", false, byte.class, Byte.class),
	/**
	 * Byte arrays take a length, defaulting to 100. Constants built with the three-argument
	 * constructor keep defaultLength 0.
	 */
	Bytes("binary", true, DefaultTypeRelation.DefaultLength, byte[].class, Byte[].class),
	Double("decimal(17,5)", false, double.class, Double.class),
	Long("bigint(20)", false, long.class, Long.class),
	String("nvarchar", true, DefaultTypeRelation.DefaultLength, String.class),
	UUID("binary(16)", false, UUID.class);

	/**
	 * Constants refer to this as DefaultTypeRelation.DefaultLength because a simple-name forward
	 * reference is illegal there. As a compile-time constant it is inlined as 100.
	 */
	private final static int DefaultLength = 100;

	/**
	 * 创建对象
	 * 
	 * @param dbType
	 * @param havLength
	 * @param clss
	 */
	DefaultTypeRelation(String dbType, boolean havLength, Class<?>... clss) {
		this.dbType = dbType;
		this.havLength = havLength;
		this.javaClass = clss;
	}

	/**
	 * 创建对象
	 * 
	 * @param dbType
	 * @param havLength
	 * @param defaultLength
	 * @param clss
	 */
	DefaultTypeRelation(String dbType, boolean havLength, int defaultLength,
			Class<?>... clss) {
		this.dbType = dbType;
		this.havLength = havLength;
		this.defaultLength = defaultLength;
		this.javaClass = clss;
	}

	/**
	 * 是否有长度定义
	 */
	private boolean havLength;

	public boolean isHavLength() {
		return havLength;
	}

	/**
	 * 对应的java类型
	 */
	private Class<?>[] javaClass;

	public Class<?>[] getJavaClass() {
		return javaClass;
	}

	/**
	 * Enum constants are single shared instances, so this and the other setters change the mapping
	 * for every user in the JVM.
	 */
	public void setJavaClass(Class<?>[] javaClass) {
		this.javaClass = javaClass;
	}

	/**
	 * 对应的 数据库具体类型
	 */
	private String dbType;

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	/**
	 * 默认长度
	 */
	private int defaultLength;

	public int getDefaultLength() {
		return defaultLength;
	}

	public void setDefaultLength(int defaultLength) {
		this.defaultLength = defaultLength;
	}

	public void setHavLength(boolean havLength) {
		this.havLength = havLength;
	}

	/**
	 * 通过java类型得到 映射关系
	 * 
	 * @param className
	 *            类名(如果是基础类型，例如int，可以使用：类.class.toString)
	 * @return 对应的DBclassType枚举 如果没有匹配返回 null
	 */
	public static DefaultTypeRelation getByClass(String className) {
		for (DefaultTypeRelation dtr : values()) {
			Class<?>[] cs = dtr.getJavaClass();
			// A null class array ends the whole search with null, even if a later constant would
			// match.
			if (cs == null)
				return null;

			for (Class<?> c : cs) {
				// Compares against Class.getName, e.g. "int" and "java.lang.Integer" both return
				// Int.
				if (c.getName().equals(className)) {
					return dtr;
				}
			}

		}
		return null;
	}

	public static DefaultTypeRelation getByColumnType(String type) {
		for (DefaultTypeRelation dtr : values()) {
			// Exact string match in declaration order: "binary" returns Byte, not Bytes, and
			// "bigint" without "(20)" returns null.
			if (dtr.getDbType().equals(type))
				return dtr;
		}
		return null;
	}
}
