package com.lorleno.core.server.servlet.load;

/**
 * 上传监听, 通过Application.setOnLoadListen设置
 */
@Deprecated
public interface LoadListen {
}
