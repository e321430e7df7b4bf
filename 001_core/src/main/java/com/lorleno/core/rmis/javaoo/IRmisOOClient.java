/*
 * Client side of the object channel: request sends through the listener's confirm-and-retry path,
 * setListener installs the callbacks, and getTimeOut reports the configured software timeout.
 */
package com.lorleno.core.rmis.javaoo;

import com.lorleno.core.rmis.IRmisClient;
import com.lorleno.core.rmis.client.IRmisUser;

import java.io.IOException;

public interface IRmisOOClient<TUser extends IRmisUser> extends IRmisOOConnection,IRmisClient<TUser> {

	
	public void setListener(IRmisOOServer.IRmisOOListener listener);
	public void request(IRmisOO request) throws IOException;
	@Override
	@Deprecated
	public void writeObject(IRmisOO data) throws IOException;
	public long getTimeOut();
}
