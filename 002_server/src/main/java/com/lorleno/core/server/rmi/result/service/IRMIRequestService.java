/*
 * Remote service through which a listener registers, updates (rebind) or removes (unbind by id)
 * its RmiRequest.
 */
package com.lorleno.core.server.rmi.result.service;

import com.lorleno.core.service.RMI;

import java.rmi.AlreadyBoundException;

@RMI
public interface IRMIRequestService<Key> {

    @RMI
    void bind(RmiRequest<Key> obj) throws AlreadyBoundException;

    /**
     * 用于修改服务器object
     */
    @RMI
    void rebind(RmiRequest<Key> obj);

    @RMI
    boolean unbind(String id);
}
