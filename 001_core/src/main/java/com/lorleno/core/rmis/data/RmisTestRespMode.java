/*
 * Mode 4, again with mode 2's session and sequence layout.
 */
package com.lorleno.core.rmis.data;

public class RmisTestRespMode extends RmisTestMode implements IRmisMode {

	@Override
	public byte getId() {
		return 4;
	}

}
