/*
 * Produces new session ids; length() gives their byte size.
 */
package com.lorleno.core.rmis.data;

public interface ISessionFactory extends IRmisFactory {
	byte[] createNewSession();
}
