/*
 * Produces new sequence ids; length() gives their byte size.
 */
package com.lorleno.core.rmis.data;

public interface ISequenceFactory extends IRmisFactory {
	byte[] createNewSequence();
}
