/*
 * Older login contract taking an RmiUser; RemoteSession implements it by adapting the user to the
 * newer login.
 */
package com.lorleno.core.server.rmi;

import com.lorleno.core.service.RMI;
import com.lorleno.core.service.Service;

import java.rmi.RemoteException;

/**
 * 此类已经废弃.
 * 登陆模块请使用  {@code IRemoteLogin} 类
 *
 */
@RMI
@Service(impl = "com.lorleno.core.server.rmi.RmiSession")
@Deprecated
public interface IRmiLogin {

    @RMI
    public String login(RmiUser user) throws RemoteException;

}
