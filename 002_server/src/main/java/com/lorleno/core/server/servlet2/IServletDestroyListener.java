package com.lorleno.core.server.servlet2;

/**
 * Servlet销毁监听, 通过Application.addServletDestroyListener注册
 */
public interface IServletDestroyListener {
}
