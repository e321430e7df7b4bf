/*
 * Contract for a remote object service: it turns a user name and password into a USER, handles one
 * request into a response, and can be closed.
 */
package com.lorleno.core.server.rmis;

import com.lorleno.core.module.user.LoginException;
import com.lorleno.core.server.rmis.client.RmisRequestSerializable;

/**
 * 远程登陆网络对象服务
 */
public interface IRmisService<USER> {
    /** * 权限认证 */
    USER login(String userName, String passWord) throws LoginException;

    /** * 对请求进行处理 */
    RmisResponseSerializable handler(RmisRequestSerializable request) throws Throwable;

    void close();
}
