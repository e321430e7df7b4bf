package com.lorleno.core.module.open.client;

import com.lorleno.core.module.open.Bean;

/**
 * 请求基类
 */
public class Request extends Bean {
}
