/*
 * Runtime field annotation that tells the ORM how a bean field maps to a column. It covers whether
 * the field maps at all, its name, SQL type, length and nullability, its key roles, a comment, a
 * default value and the cascade switches. The beans shown mark serialVersionUID with mapping =
 * false.
 */
package com.lorleno.core.orm;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库列字段映射注解
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DBColumn {

	String DefaultValue = "";
	/**
	 * Ready-made type strings for type(), for example type = Longblob.
	 */
	String Char2 = "char(2)";
	String Longblob = "longblob";
	String TypePoint = "decimal(12,8)";
	String Type_Text = "text";
	String LONGTEXT = "LONGTEXT";
	/**
	 * Applies to string fields that set no length.
	 */
	int DefaultLength = 100;

	/**
	 * 是否有效映射到数据库字段
	 */
	public boolean mapping() default true;

	/**
	 * 级联操作总开关，默认：true
	 */
	public boolean cascadeAll() default true;

	/**
	 * Per-operation cascade switches beside cascadeAll, each defaulting to true.
	 */
	public boolean cascadeUpdate() default true;

	public boolean cascadeDelete() default true;

	public boolean cascadeFind() default true;

	public boolean cascadeInsert() default true;

	/**
	 * 数据库对该字段是否允许为空，默认为true允许，false不允许null值入库。
	 */
	public boolean canNull() default true;

	/**
	 * 映射数据库字段名
	 */
	public String name() default DefaultValue;

	/**
	 * 数据库字段类型
	 */
	public String type() default DefaultValue;

	/**
	 * 当字段为字符串类型时设置数据库字段长度
	 */
	public int length() default DefaultLength;

	/**
	 * 是否为id字段，与数据库主键 primaryId 不同
	 */
	public boolean id() default false;

	/**
	 * 数据库主键
	 */
	public boolean primaryId() default false;

	/**
	 * 数据库字段注释
	 */
	public String comment() default DefaultValue;

	/**
	 * 字符串类型字段默认值，<br>
	 * 如需设定数字类型默认值。请使用 defaultInt()、defaultLong() 或 defaultDouble()
	 */
	public String defaultStr() default DefaultValue;

	/**
	 * Numeric counterparts of defaultStr, each 0 unless set.
	 */
	public int defaultInt() default 0;

	public long defaultLong() default 0L;

	public double defaultDouble() default 0D;

	/**
	 * 是否为时间字段
	 */
	public boolean date() default false;
}
