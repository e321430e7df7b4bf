/*
 * Generic CRUD contract over Bean: writes report success as a boolean and may throw; find looks up
 * by string id.
 */
package com.lorleno.core.service;

public interface ISimpleService<Bean> extends IService {

	public boolean create(Bean bean) throws Exception;

	public boolean delete(String id) throws Exception;

	public boolean update(Bean bean) throws Exception;

	public boolean put(Bean bean) throws Exception;

	public Bean find(String id);
}
