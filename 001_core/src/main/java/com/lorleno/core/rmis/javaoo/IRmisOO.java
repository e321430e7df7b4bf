/*
 * Serializable message with an id that confirmations and responses refer back to.
 */
package com.lorleno.core.rmis.javaoo;

import java.io.Serializable;

/**
 * RMIS对象,可序列化对象
 *
 */
public interface IRmisOO extends Serializable {

	public String getId();
}
