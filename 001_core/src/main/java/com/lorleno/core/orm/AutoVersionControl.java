/*
 * Implemented by beans to name the field used for automatic versioning.
 */
package com.lorleno.core.orm;

/**
 * 关键表启用自动版本控制，返回版本字段名
 */
public interface AutoVersionControl {

	public String getVersionWord();
}
