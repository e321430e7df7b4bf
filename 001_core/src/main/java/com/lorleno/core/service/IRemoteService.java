package com.lorleno.core.service;

/**
 * RMI服务接口,标识接口
 * 
 */
public interface IRemoteService extends IService {

}
