/*
 * Mode 3, with the same 8-byte session and sequence layout as mode 2.
 */
package com.lorleno.core.rmis.data;

public class RmisTestMode extends RmisLoginRespMode implements IRmisMode {

	@Override
	public byte getId() {
		return 3;
	}

}
