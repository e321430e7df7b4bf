/*
 * Remote login contract implemented by RemoteSession; it returns a session id that later calls
 * must carry.
 */
package com.lorleno.core.server.remote.inter;

import com.lorleno.core.server.remote.IRmiUser;
import com.lorleno.core.service.RMI;
import com.lorleno.core.service.Service;

import java.rmi.RemoteException;

@RMI
@Service(impl="com.lorleno.core.server.remote.RemoteSession")
public interface IRemoteLogin {
	@RMI
	public String login(IRmiUser user) throws RemoteException;
}
