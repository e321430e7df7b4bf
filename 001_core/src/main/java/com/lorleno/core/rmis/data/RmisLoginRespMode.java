/*
 * Mode 2: like mode 1 but also carries an 8-byte session from the same factory.
 */
package com.lorleno.core.rmis.data;

public class RmisLoginRespMode extends RmisLoginMode implements IRmisMode {

	@Override
	public byte getId() {
		return 2;
	}

	@Override
	public ISessionFactory getSessionFactory() {
		return rlf;
	}

}
