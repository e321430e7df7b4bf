/*
 * Single RMI entry point that executes a described call and returns its result.
 */
package com.lorleno.core.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRmiRemote extends Remote{

    public Object invoke(RmiRemote rmi) throws RemoteException;
}
