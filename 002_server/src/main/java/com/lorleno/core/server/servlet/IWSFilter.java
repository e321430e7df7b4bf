package com.lorleno.core.server.servlet;

/**
 * Web服务过滤器, 通过Application.addWSFilter注册
 */
@Deprecated
public interface IWSFilter {
}
