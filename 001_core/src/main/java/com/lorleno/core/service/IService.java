package com.lorleno.core.service;

/**
 * 服务接口，标识接口
 * 
 */
public interface IService {

}
